/*
 * Carries a String body for a JMS TextMessage. The text follows the inherited properties in the
 * stream and is written and read by IOUtils string helpers in the same order; copies share the
 * string, clearBody resets it to null, and setText needs the write bit in bodyMode.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

public class TextMessageImpl
	extends DorbevelMessage
	implements TextMessage
{
	private String	text;

	public DorbevelMessage copy()
	{
		return copyTo(new TextMessageImpl());
	}

	public TextMessageImpl()
	{
	}

	public TextMessageImpl(String text)
	{
		this.text = text;
	}

	public void readProperties(InputStream in, DataInputStream dis)
		throws IOException
	{
		super.readProperties(in, dis);
		// Must mirror writeProperties: inherited properties first, then the string with the same
		// true flag.
		this.text = IOUtils.readString(in, true);
	}

	public int getTypeCode()
	{
		return 5;
	}

	public void writeProperties(OutputStream out, DataOutputStream dos)
		throws IOException
	{
		super.writeProperties(out, dos);
		IOUtils.writeString(out, text, true);
	}

	public TextMessageImpl copyTo(TextMessageImpl m)
	{
		m.text = this.text;
		return (TextMessageImpl)super.copyInto(m);
	}

	public void clearBody()
	{
		super.clearBody();
		this.text = null;
	}

	public void setText(String text)
		throws MessageNotWriteableException
	{
		// Bit 2 of bodyMode marks write mode; without it the text is left unchanged.
		if ((bodyMode & 2) == 0)
			throw new MessageNotWriteableException("Not in write mode");

		this.text = text;
	}

	public String getText()
		throws MessageNotReadableException
	{
		// Returns null after clearBody or when no text was ever set.
		return text;
	}


}
