package com.sap.dbmtk.demo.ui;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Paints a decoration on top of a target component, over the target's children.
 * <p>
 * The painting is done by a transparent component placed in the JLayeredPane of the target's
 * root pane. It is kept over the visible part of the target when the target is moved, resized,
 * shown, hidden or put into another window. It never takes mouse events, so clicks reach the
 * components beneath it. The target does not need to be in a window when the decorator is built;
 * the decoration appears once the target is shown.
 */
public abstract class AbstractComponentDecorator
{
	/** The component the decoration is drawn over */
	private JComponent   _target;

	/** The transparent component that does the painting */
	private Painter      _painter = new Painter();

	/** The layered pane the painter is in, null while the target is not in a root pane */
	private JLayeredPane _layeredPane = null;

	/**
	 * Create a decorator that draws over the target component.
	 * @param target the component to draw over
	 */
	public AbstractComponentDecorator(JComponent target)
	{
		// The listeners are added before attach(), so changes from here on are followed. attach()
		// then places the painter at once if the target is already in a root pane.
		_target = target;

		TargetListener listener = new TargetListener();
		_target.addHierarchyListener(listener);
		_target.addHierarchyBoundsListener(listener);
		_target.addComponentListener(listener);

		attach();
	}

	/**
	 * Paint the decoration. The graphics uses the target's coordinates, and painting happens on
	 * top of the target and its children.
	 * @param g graphics to paint with
	 */
	public abstract void paint(Graphics g);

	/**
	 * Get the area to paint the decoration in, in the coordinates given to {@link #paint(Graphics)}.
	 * @return a rectangle at 0,0 with the target's size
	 */
	public Rectangle getDecorationBounds()
	{
		return new Rectangle(0, 0, _target.getWidth(), _target.getHeight());
	}

	/**
	 * Repaint the decoration, for example after what it shows has changed.
	 */
	public void repaint()
	{
		_painter.repaint();
	}

	/**
	 * Move the painter into the layered pane of the target's current root pane, if that changed,
	 * and place it over the target.
	 */
	private void attach()
	{
		JRootPane rootPane = SwingUtilities.getRootPane(_target);
		JLayeredPane layeredPane = (rootPane == null) ? null : rootPane.getLayeredPane();

		// The painter is moved only when the layered pane changed; otherwise only its bounds are
		// updated.
		if (layeredPane != _layeredPane)
		{
			if (_layeredPane != null)
			{
				// Removing it and repainting the old pane clears the decoration left drawn there.
				_layeredPane.remove(_painter);
				_layeredPane.repaint();
			}
			_layeredPane = layeredPane;
			// The palette layer is above the content pane, but below popups and drag images.
			if (_layeredPane != null)
				_layeredPane.add(_painter, JLayeredPane.PALETTE_LAYER);
		}
		updateBounds();
	}

	/**
	 * Place the painter over the visible part of the target, or hide it when the target is not
	 * showing.
	 */
	private void updateBounds()
	{
		// The target is not in a root pane yet, so there is nowhere to put the painter.
		if (_layeredPane == null)
			return;

		// getVisibleRect leaves out what ancestors such as a scroll pane clip, so the painter does
		// not spread over neighbouring components.
		Rectangle visible = _target.getVisibleRect();
		boolean show = _target.isShowing() && ! visible.isEmpty();

		if (show)
		{
			// paintComponent needs this offset. For example, if the visible part starts at 10,20
			// in the target, painter pixel 0,0 is target point 10,20, so the graphics is shifted
			// by -10,-20.
			_painter._offset = visible.getLocation();
			Rectangle bounds = SwingUtilities.convertRectangle(_target, visible, _layeredPane);
			// setBounds and repaint run only on a real change, so repeated events don't repaint
			// each time.
			if ( ! bounds.equals(_painter.getBounds()) )
			{
				_painter.setBounds(bounds);
				_painter.repaint();
			}
		}
		// Hiding and showing repaints the area the painter covers.
		if (_painter.isVisible() != show)
			_painter.setVisible(show);
	}

	/**
	 * Transparent component in the layered pane that calls the decorator's paint().
	 */
	private class Painter
	extends JComponent
	{
		private static final long serialVersionUID = 1L;

		/** Where the painter's top left corner is in the target's coordinates */
		private Point _offset = new Point(0, 0);

		/** Never contains a point, so the mouse goes to the components beneath. */
		@Override
		public boolean contains(int x, int y)
		{
			return false;
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// Working on a copy keeps the translate out of the Graphics Swing passes on. The
			// finally disposes the copy even when paint() throws.
			Graphics g2 = g.create();
			try
			{
				g2.translate(-_offset.x, -_offset.y);
				AbstractComponentDecorator.this.paint(g2);
			}
			finally
			{
				g2.dispose();
			}
		}
	}

	/**
	 * Follows the target: a new parent or window, showing state, size and position, also when an
	 * ancestor is moved or resized.
	 */
	private class TargetListener
	implements HierarchyListener, HierarchyBoundsListener, ComponentListener
	{
		@Override
		public void hierarchyChanged(HierarchyEvent e)
		{
			// Only these changes can bring a new root pane or a new showing state; other flags are
			// ignored.
			if ((e.getChangeFlags() & (HierarchyEvent.PARENT_CHANGED | HierarchyEvent.DISPLAYABILITY_CHANGED | HierarchyEvent.SHOWING_CHANGED)) != 0)
				attach();
		}

		@Override
		public void ancestorMoved(HierarchyEvent e)
		{
			// A moved or resized ancestor shifts the target inside the layered pane without a
			// componentMoved on the target itself.
			updateBounds();
		}

		@Override
		public void ancestorResized(HierarchyEvent e)
		{
			updateBounds();
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
			updateBounds();
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{
			updateBounds();
		}

		@Override
		public void componentShown(ComponentEvent e)
		{
			// Shown and hidden change isShowing(), which decides whether the painter is visible.
			updateBounds();
		}

		@Override
		public void componentHidden(ComponentEvent e)
		{
			updateBounds();
		}
	}
}
