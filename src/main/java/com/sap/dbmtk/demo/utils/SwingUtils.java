package com.sap.dbmtk.demo.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Swing helpers: images, message dialogs, panels and buttons, screen geometry.
 */
public class SwingUtils
{
	private static Logger _logger = Logger.getLogger(SwingUtils.class);

	/**
	 * Read an image from the class path, relative to the class
	 * @return the icon, or null (and a log line) when it can't be found
	 */
	public static ImageIcon readImageIcon(Class<?> clazz, String filename)
	{
		// A name without a leading slash is looked up in the class's own package. With one, it is
		// looked up from the class path root.
		URL url = clazz.getResource(filename);
		if (url == null)
		{
			_logger.error("Can't find the image '" + filename + "' relative to the class '" + clazz.getName() + "'.");
			return null;
		}
		return new ImageIcon(url);
	}

	/** Show an error dialog, and log the message with the exception */
	public static void showErrorMessage(Component owner, String title, String htmlMsg, Throwable exception)
	{
		// The log line keeps the HTML markup as it is. The dialog is modal and blocks until
		// closed.
		_logger.error(title + ": " + htmlMsg, exception);
		JOptionPane.showMessageDialog(owner, htmlMsg, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Show a warning dialog, and log the message with the exception */
	public static void showWarnMessage(Component owner, String title, String htmlMsg, Throwable exception)
	{
		_logger.warn(title + ": " + htmlMsg, exception);
		JOptionPane.showMessageDialog(owner, htmlMsg, title, JOptionPane.WARNING_MESSAGE);
	}

	/** Show an information dialog */
	public static void showInfoMessage(Component owner, String title, String htmlMsg)
	{
		_logger.info(title + ": " + htmlMsg);
		JOptionPane.showMessageDialog(owner, htmlMsg, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/** Create a panel with a layout, and a titled border if wanted */
	public static JPanel createPanel(String title, boolean createBorder, LayoutManager layout)
	{
		JPanel panel = new JPanel(layout);
		// The name is set even without a border, so the panel can be told apart by name.
		panel.setName(title);
		if (createBorder)
			panel.setBorder(BorderFactory.createTitledBorder(title));
		return panel;
	}

	/**
	 * Create a toolbar button with an icon from the 'images' folder beside the class
	 * @param textWhenNoIcon the button's text when the icon can't be read
	 */
	public static JButton makeToolbarButton(Class<?> clazz, String iconFile, String actionCommand, ActionListener listener, String toolTip, String textWhenNoIcon)
	{
		ImageIcon icon = readImageIcon(clazz, "images/" + iconFile);
		JButton button = (icon == null) ? new JButton(textWhenNoIcon) : new JButton(icon);
		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTip);
		button.addActionListener(listener);
		return button;
	}

	/** Hide the menu when none of its entries is visible, else show it */
	public static void hideMenuIfNoneIsVisible(JMenu menu)
	{
		boolean visible = false;
		// An empty menu has no visible entry, so it is hidden too.
		for (Component comp : menu.getMenuComponents())
			visible = visible || comp.isVisible();
		menu.setVisible(visible);
	}

	/** @return the screen size, for example "1920x1080" */
	public static String getScreenResulutionAsString()
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		return screen.width + "x" + screen.height;
	}

	/** @return true if the rectangle is on none of the screens */
	public static boolean isOutOfScreen(int x, int y, int width, int height)
	{
		Rectangle rect = new Rectangle(x, y, width, height);
		for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
		{
			// Any overlap with any screen counts as visible. A rectangle with zero or negative
			// width or height intersects nothing, so it is reported as out of screen.
			if (gd.getDefaultConfiguration().getBounds().intersects(rect))
				return false;
		}
		return true;
	}

	/** @return the icon as PNG bytes, or null */
	public static byte[] toBytArray(ImageIcon icon)
	{
		if (icon == null)
			return null;

		// ARGB keeps the icon's transparency in the PNG. BufferedImage needs the icon's width and
		// height to be at least 1.
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, image.getGraphics(), 0, 0);
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bos);
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			_logger.warn("Problems converting an image to bytes. Caught: " + e);
			return null;
		}
	}

	/** @return the image size scaled to fit the boundary, keeping its aspect ratio */
	public static Dimension getScaledDimension(Dimension image, Dimension boundary)
	{
		// 400x200 into 100x100 gives ratio 0.25 and 100x50. 50x50 into 100x100 gives ratio 2, so
		// small images are scaled up. Results are truncated to whole pixels.
		double ratio = Math.min(boundary.getWidth() / image.getWidth(), boundary.getHeight() / image.getHeight());
		return new Dimension((int) (image.width * ratio), (int) (image.height * ratio));
	}
}
