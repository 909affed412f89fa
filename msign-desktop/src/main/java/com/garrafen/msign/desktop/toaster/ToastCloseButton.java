/*
 * Draws a 20-pixel circular close button with a white outline and an X, filled red while the mouse
 * is over it. The hit area is the circle itself, so clicks in the corners of the square miss. The
 * hover state changes only on enter and exit events, which the button receives by registering
 * itself as its own mouse listener.
 */
package com.garrafen.msign.desktop.toaster;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.swing.JButton;

public class ToastCloseButton extends JButton implements MouseListener {
    private boolean hover = false;

    private transient Shape base;
    private transient Shape shape;

    public ToastCloseButton() {
        super();

        initialize();
        calcShape();
    }

    private void initialize() {
        setBackground(Color.BLACK);

        setContentAreaFilled(false);

        addMouseListener(this);
    }

    /**
     * The ellipse is sized from the fixed preferred size, not from the bounds. The bounds
     * comparison only skips rebuilding the ellipse when the button has not moved or resized.
     */
    private void calcShape() {
        if(!this.getBounds().equals(base))
        {
            Dimension s = this.getPreferredSize();

            base = this.getBounds();

            shape = new Ellipse2D.Float(0, 0, s.width-1, s.height-1);
        }
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        if(hover)
        {
            g2.setColor(Color.RED);
            g2.fill(shape);
        }

        g2.setColor(Color.WHITE);

        g2.setStroke(new BasicStroke(1));

        g2.draw(shape);

        // Draw the "X" as two diagonals inside the circle
        Rectangle bounds = shape.getBounds();
        // The half-diagonal is half the width, less 4, scaled by sin 45°. For the 19-wide bounds
        // this is (9.5 − 4) × 0.707 ≈ 3.89 around a centre of 10, so each line runs from about 6.1
        // to 13.9 on both axes.
        double l = bounds.width / 2.0;
        double s = Math.sin(Math.PI / 4);
        s *= l - 4;
        double x = bounds.width / 2.0 + 0.5;
        double y = bounds.height / 2.0 + 0.5;
        double m1 = x - s;
        double m = y - s;
        double p1 = x + s;
        double p = y + s;
        g2.draw(new Line2D.Double(m1, m, p1, p));

        g2.draw(new Line2D.Double(p1, m, m1, p));
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(20, 20);
    }

    @Override
    public boolean contains(int x, int y) {
        calcShape();

        return shape.contains(x, y);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Repaints only when the flag actually changes, so repeated enter events cause no extra
        // painting.
        if(!hover)
        {
            hover = true;
            repaint();
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if(hover)
        {
            hover = false;
            repaint();
        }
    }
}
