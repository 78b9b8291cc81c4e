/*
 * Swing panel that shows and edits the display name, name and description of a NamedDescribable
 * model. Components are built once, either in the constructor or on the first addNotify. The
 * compact flag chooses between labelled editable name fields and a single bold heading. While the
 * panel is attached to a shown hierarchy it listens to the model and refreshes its fields, and it
 * writes field text back to the model when a field loses focus; removeNotify takes the listener
 * off again.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ItemEditorPanel extends JPanel implements FocusListener,
	PropertyChangeListener 
{

	protected JTextField _displayNameField = new JTextField();
	protected JTextField _nameField = new JTextField();
	protected JTextArea _descriptionArea = new JTextArea(5, 50);
	
	protected JLabel _displayNameLabel, _nameLabel, _descriptionLabel, _valueLabel;
	protected NamedDescribable _model;
	/**
	 * _built keeps build from running twice, _readOnly turns off editing of the text components,
	 * and _compact selects the layout with editable name rows.
	 */
	protected boolean _built, _readOnly, _compact;
	protected String _displayNameText, _nameText, _descriptionText;
	/**
	 * True between addNotify and removeNotify; setModel registers a listener and copies values
	 * only while this is set.
	 */
	protected boolean _attached;
	
	 public ItemEditorPanel(NamedDescribable model, String displayName, String nameText, String descText, boolean readOnly, boolean compact) 
	{
		this(model, displayName, nameText, descText, readOnly, compact, true);
	}
	
	 public ItemEditorPanel(NamedDescribable model, String displayName, String nameText, String descText, boolean readOnly, boolean compact, boolean defaultBuild) 
	{
		// The model is set after the base constructor has run, so when defaultBuild is true build
		// sees a null model and leaves the fields empty until attachment fills them.
		this(displayName, nameText, descText, readOnly, compact, defaultBuild);
		setModel(model);
		_displayNameField.setToolTipText("A human readable name");
		_nameField.setToolTipText("A formal name");
		_descriptionArea.setToolTipText("A short description");
	}
	
	public ItemEditorPanel(String displayName, String nameText, String descText, boolean readOnly, boolean compact) 
	{
		this(displayName, nameText, descText, readOnly, compact, true);
	}

	/**
	 * Stores the label texts; a null nameText leaves out the name label and field, and in compact
	 * mode a null displayName leaves out the display-name row.
	 */
	public ItemEditorPanel(String displayName, String nameText, String descText, boolean readOnly, boolean compact, boolean defaultBuild) 
	{
		_readOnly = readOnly;
		_compact = compact;
		_displayNameText = displayName;
		_nameText = nameText;
		_descriptionText = descText;
		
		if (defaultBuild)
			build();
	}
	
	/**
	 * Builds lazily when defaultBuild was false, then hooks up the model and copies its current
	 * values into the fields before the peer is created.
	 */
	public void addNotify() {
		_attached = true;
		if (!_built)
			build();
		if (_model != null)
		{
			_model.addPropertyListener(this);
			setModel(_model);//update values
		}
		super.addNotify();
	}

	public void setModel(NamedDescribable newModel) {
		// The old model loses this listener only while the panel is attached, because that is the
		// only state in which a listener was added.
		if (_attached && _model != null)	
			_model.removePropertyChangeListener(this);
		_model = newModel;
		// When the panel is not attached, the new model is only stored, and addNotify later
		// registers it and fills the fields.
		if (_attached)
		{
			newModel.addPropertyListener(this);
			if (_displayNameField != null)
				_displayNameField.setText(newModel.getDisplayName2());
			if (_nameField != null)
				_nameField.setText(newModel.getName3());
			if (_descriptionArea != null)
				_descriptionArea.setText(newModel.getDescription());
			if (!_compact && _valueLabel != null)
				_valueLabel.setText(newModel.getDisplayName2());
		}
	}

	/**
	 * Edits reach the model only here, so text typed into a field is not stored until focus leaves
	 * it; the display-name field goes to setName, the name field to setClassName and the area to
	 * setDescription.
	 */
	public void focusLost(FocusEvent e) 
	{
		Object src = e.getSource();
		if (_model == null)
			return;
		
		if (src == _displayNameField)
			_model.setName(_displayNameField.getText());
		else if (src == _nameField)
			_model.setClassName(_nameField.getText());
		else if (src == _descriptionArea)
			_model.setDescription(_descriptionArea.getText());
	}
	
	/**
	 * This method gets called when a bound property is changed.
	 * @param evt A PropertyChangeEvent object describing the event source 
	 *          and the property that has changed.
	 */

	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Each branch rewrites a component only when its text differs from the new value, so a
		// field that already shows the value is left untouched.
		String propName = evt.getPropertyName();
		if (propName.equals("name") && !_nameField.getText().equals(evt.getNewValue().toString()))
			_displayNameField.setText(evt.getNewValue().toString());
		else if (propName.equals("displayName") && !_displayNameField.getText().equals(evt.getNewValue().toString()))
			_displayNameField.setText(evt.getNewValue().toString());
		else if (propName.equals("description") && !_descriptionArea.getText().equals(evt.getNewValue().toString()))
			_descriptionArea.setText(evt.getNewValue().toString());
	}

	/**
	 * In compact mode, label-and-field rows are added for the display name and, when nameText is
	 * given, for the name; otherwise one heading label shows the model's display name. The
	 * description label and a scrollable area always follow, stacked vertically.
	 */
	protected void build() {
		_built = true;
		if (_compact)
		{
			_displayNameLabel = new JLabel(_displayNameText);
			UiUtil.setCenterAligned(_displayNameLabel);
			if (_nameText != null)
			{
				_nameLabel = new JLabel(_nameText);
				UiUtil.setCenterAligned(_nameLabel);
				if (_model != null)
					_nameField.setText(_model.getName3());
			}
			if (_model != null)
				_displayNameField.setText(_model.getDisplayName2());
			_displayNameField.addFocusListener(this);
		}
		else
		{
			_valueLabel = new JLabel((_model == null) ? "" : _model.getDisplayName2());
			UiUtil.setHeadingFont(_valueLabel);
			add(_valueLabel);
		}
		
		// Caps each text field's maximum height at its preferred height, so the vertical BoxLayout
		// does not stretch it.
		UiUtil.fixFieldHeight(_nameField);
		UiUtil.fixFieldHeight(_displayNameField);
		
		_descriptionLabel = new JLabel(_descriptionText);
		UiUtil.setCenterAligned(_descriptionLabel);
		
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		if (_model != null)
			_descriptionArea.setText(_model.getDescription());
		
		if (_nameText != null) 
			_nameField.addFocusListener(this);
			
		_descriptionArea.addFocusListener(this);
		 
		if (_readOnly)
		{
			if (_nameField != null)
				_nameField.setEditable(false);
			if (_displayNameField != null)
				_displayNameField.setEditable(false);
			if (_nameText != null)
				_nameField.setEditable(false);
				
			_descriptionArea.setEditable(false);
		}
		
		if (_displayNameText != null && _compact)
		{
			add(_displayNameLabel);
			add(_displayNameField);
		}
		if (_nameText != null && _compact)
		{
			add(_nameLabel);
			add(_nameField);
		}
		add(_descriptionLabel);
		add(new JScrollPane(_descriptionArea));
	}
	
	public void focusGained(FocusEvent e) 
	{
	}
	
	/**
	 * Labels are null until build creates them, so the checks keep this from touching rows that
	 * were never built.
	 */
	public void setEnabled(boolean e)
	{
		super.setEnabled(e);
		if (_displayNameLabel != null)
		{
			_displayNameLabel.setEnabled(e);
			_displayNameField.setEnabled(e);
		}
		if (_nameLabel != null)
		{
			_nameField.setEnabled(e);
			_nameLabel.setEnabled(e);
		}
		if (_descriptionLabel != null)
		{
			_descriptionLabel.setEnabled(e);
			_descriptionArea.setEnabled(e);
		}
	}

	/**
	 * Clearing _attached makes later setModel calls only store the model, without registering a
	 * listener.
	 */
	public void removeNotify() {
		_attached = false;
		if (_model != null)
			_model.removePropertyChangeListener(this);
		super.removeNotify();
	}
}
