/*
 * Top-level window for a wizard: it uses the wizard's component as its content, listens to its
 * events, disposes itself on cancel or finish and retitles itself after each task change.
 */
package com.dorbevel.gui.wizard;

import com.dorbevel._gi;
import com.dorbevel._rn;

import javax.swing.JFrame;

public class WizardFrame
  extends JFrame
  implements _rn
{
	private _gi wizard;

	public WizardFrame(_gi wizard)
		{
			this.wizard = wizard;
			wizard._nab(this);
			setTitle(wizard._nbb()._ncb());
			setContentPane(wizard._kk());
		}
  
  public void _mzb(WizardEvent wizardEvent)
    {
			// 1: cancel, 3: finish, 2: moved on to the next task
			if (wizardEvent._ldb() == 1)
			{
				dispose();
			}
			else if (wizardEvent._ldb() == 3)
			{
				dispose();
			}
			else if (wizardEvent._ldb() == 2)
			{
				setTitle(wizard._nbb()._ncb());
			}
    }
}
