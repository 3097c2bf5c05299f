package com.sap.dbmtk.demo.utils;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that shows a picture scaled into a fixed size.
 */
public class ImageLabel
extends JLabel
{
	private static final long serialVersionUID = 1L;

	private Dimension _size = null;

	public ImageLabel(ImageIcon icon, Dimension size)
	{
		_size = size;
		// The preferred size is the box the picture is scaled into, so layouts keep the label at
		// that size.
		setPreferredSize(size);
		setIcon(icon);
	}

	/** Show the picture scaled into the label's size, keeping its aspect ratio */
	@Override
	public void setIcon(Icon icon)
	{
		// JLabel's constructor calls this before the size is set
		if (_size == null || ! (icon instanceof ImageIcon) || icon.getIconWidth() <= 0)
		{
			super.setIcon(icon);
			return;
		}
		// An image that failed to load reports a width of -1 or 0 and went through unscaled above,
		// so the width ratio never divides by zero.
		Dimension scaled = SwingUtils.getScaledDimension(new Dimension(icon.getIconWidth(), icon.getIconHeight()), _size);
		super.setIcon(new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(scaled.width, scaled.height, Image.SCALE_SMOOTH)));
	}
}
