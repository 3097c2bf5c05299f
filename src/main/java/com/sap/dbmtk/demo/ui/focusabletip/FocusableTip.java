package com.sap.dbmtk.demo.ui.focusabletip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;

/**
 * A tool tip shown in a small window of its own, which the mouse can move into, for example to
 * scroll a long tip or to select text in it.
 * <p>
 * The owner calls {@link #toolTipRequested(MouseEvent, String)} from its getToolTipText() and
 * returns null there, so the normal tool tip is not shown. The tip closes when the mouse leaves
 * the component it was requested from for anywhere but the tip, or when the mouse leaves the tip
 * for anywhere but that component.
 */
public class FocusableTip
{
	/** Distance from the mouse pointer down to the tip window */
	private static final int MOUSE_OFFSET = 20;

	/** The component the tip belongs to, used when a mouse event names no component */
	private JComponent  _owner;

	/** The component the shown tip was requested from, listened to while the tip is shown */
	private Component   _source     = null;

	/** The shown tip, null when none is shown */
	private JWindow     _tipWindow  = null;

	/** The text of the shown tip */
	private String      _text       = null;

	/** Closes the tip when the mouse leaves the source or the tip for somewhere else */
	private MouseListener _mouseListener = new MouseAdapter()
	{
		@Override
		public void mouseExited(MouseEvent e)
		{
			// This listener is on both the source and every part of the tip, so moving from one to
			// the other must not close the tip.
			if (_tipWindow == null)
				return;
			Point p = e.getPoint();
			// The point is relative to the component that got the event, so it is turned into
			// screen coordinates before it is compared with the tip and the source.
			SwingUtilities.convertPointToScreen(p, e.getComponent());
			if ( ! isOverTipOrSource(p) )
				possiblyDisposeOfTipWindow();
		}
	};

	/**
	 * Create a tip for a component.
	 * @param owner the component the tip belongs to
	 */
	public FocusableTip(JComponent owner)
	{
		_owner = owner;
	}

	/**
	 * Show a tip near the mouse. If the same text is already shown, the tip is left as it is;
	 * another text replaces the shown tip.
	 * @param e the mouse event the tip is requested for, its component is where the mouse is
	 * @param text the text to show, plain or HTML (starting with &lt;html&gt;)
	 */
	public void toolTipRequested(MouseEvent e, String text)
	{
		// Repeated requests with the same text leave the tip as it is, so it is not rebuilt on
		// every mouse move. When a tip is shown, the text must not be null.
		if (_tipWindow != null && text.equals(_text))
			return;
		possiblyDisposeOfTipWindow();

		Component source = (e.getComponent() != null) ? e.getComponent() : _owner;
		Window parent = SwingUtilities.getWindowAncestor(source);
		// A component that is not in a window gets no tip.
		if (parent == null)
			return;

		JEditorPane textPane = new JEditorPane();
		textPane.setEditable(false);
		textPane.setContentType(BasicHTML.isHTMLString(text) ? "text/html" : "text/plain");
		// Use the tool tip font and colors also for HTML
		textPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		textPane.setFont(UIManager.getFont("ToolTip.font"));
		textPane.setBackground(UIManager.getColor("ToolTip.background"));
		textPane.setForeground(UIManager.getColor("ToolTip.foreground"));
		textPane.setText(text);
		// The caret goes to the start so the scroll pane shows the top of a long text.
		textPane.setCaretPosition(0);

		JScrollPane scroll = new JScrollPane(textPane);
		scroll.setBorder(UIManager.getBorder("ToolTip.border"));

		// A tip may cover at most half the screen, the rest is scrolled to. Text wider than that
		// is wrapped.
		Rectangle screen = parent.getGraphicsConfiguration().getBounds();
		int maxWidth  = screen.width  / 2;
		int maxHeight = screen.height / 2;
		Dimension size = textPane.getPreferredSize();
		if (size.width > maxWidth)
		{
			// Fixing the width and giving a huge height makes the pane wrap at maxWidth. The
			// preferred height is then the wrapped height. On a 1920 px wide screen the text wraps
			// at 960.
			textPane.setSize(maxWidth, Short.MAX_VALUE);
			size = new Dimension(maxWidth, textPane.getPreferredSize().height);
		}
		Insets in = scroll.getInsets();
		int width  = size.width + in.left + in.right;
		int height = Math.min(size.height, maxHeight) + in.top + in.bottom;
		// A capped height brings up the vertical scroll bar, so the width grows by the bar's width
		// to keep the text from being covered.
		if (size.height > maxHeight)
			width += scroll.getVerticalScrollBar().getPreferredSize().width;

		// Below the mouse, or above it if there is no room below, and inside the screen
		Point mouse = e.getPoint();
		SwingUtilities.convertPointToScreen(mouse, e.getComponent());
		// This keeps the right edge on the screen. For a screen 1920 wide, a tip 400 wide and the
		// mouse at x 1800, x becomes 1520.
		int x = Math.min(mouse.x, screen.x + screen.width - width);
		int y = mouse.y + MOUSE_OFFSET;
		// If there is no room below, the tip goes above the mouse: y = mouse.y - 20 - height.
		if (y + height > screen.y + screen.height)
			y = mouse.y - MOUSE_OFFSET - height;
		// These clamps come last, so the left and top edges stay on screen even when the tip is
		// larger than the room.
		x = Math.max(x, screen.x);
		y = Math.max(y, screen.y);

		_tipWindow = new JWindow(parent);
		// Showing the tip must not take the focus from the owner window.
		_tipWindow.setAutoRequestFocus(false);
		_tipWindow.getContentPane().add(scroll);
		// This runs after the scroll pane is added, so every part gets the listener. Parts added
		// later would not get it.
		addMouseListenerTo(_tipWindow.getRootPane());
		_tipWindow.setBounds(x, y, width, height);

		_text   = text;
		_source = source;
		_source.addMouseListener(_mouseListener);

		_tipWindow.setVisible(true);
	}

	/**
	 * Close the tip, if one is shown.
	 */
	public void possiblyDisposeOfTipWindow()
	{
		if (_tipWindow == null)
			return;

		// The listener comes off before _source is cleared; this needs the source that the
		// listener was added to.
		_source.removeMouseListener(_mouseListener);
		_tipWindow.dispose();

		_tipWindow = null;
		_source    = null;
		_text      = null;
	}

	/**
	 * Listen for the mouse leaving any part of the tip, since the mouse events go to the
	 * innermost component.
	 */
	private void addMouseListenerTo(Component comp)
	{
		comp.addMouseListener(_mouseListener);
		if (comp instanceof Container)
		{
			for (Component child : ((Container) comp).getComponents())
				addMouseListenerTo(child);
		}
	}

	/**
	 * Is a point on the screen over the tip window or over the visible part of the component the
	 * tip was requested from.
	 */
	private boolean isOverTipOrSource(Point p)
	{
		if (_tipWindow.getBounds().contains(p))
			return true;

		// Only the visible part of a scrolled source counts. A component that is not a JComponent
		// counts with its full size.
		Rectangle visible = (_source instanceof JComponent) ? ((JComponent) _source).getVisibleRect() : new Rectangle(_source.getSize());
		Point origin = visible.getLocation();
		SwingUtilities.convertPointToScreen(origin, _source);
		visible.setLocation(origin);
		return visible.contains(p);
	}
}
