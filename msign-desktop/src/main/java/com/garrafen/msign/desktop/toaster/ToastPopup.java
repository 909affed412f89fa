/*
 * Builds and immediately shows a borderless 300×100 dialog with rounded corners at 90% opacity. A
 * white title and the close button run across the top, with the white message below on a black
 * background. The close button and close() both dispose the dialog, and DISPOSE_ON_CLOSE handles
 * any other close request.
 */
package com.garrafen.msign.desktop.toaster;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ToastPopup extends JDialog {
    public ToastPopup(String title, String message) {
        super();

        initialize(title, message);
    }

    private void initialize(String title, String message) {
        // The window must be undecorated before setOpacity is called, because Swing rejects
        // opacity changes on a decorated window. The shape uses the same 300×100 size with
        // 20-pixel corner arcs.
        setUndecorated(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(300, 100);
        setShape(new RoundRectangle2D.Double(0, 0, 300, 100, 20, 20));
        setOpacity(0.9f);

        ToastCloseButton btCls = new ToastCloseButton();

        JPanel header = new JPanel();
        header.setLayout(new BorderLayout());

        // Wrapping the text in html tags lets the label wrap long text across lines. It also means
        // any HTML in the title or message is rendered as markup.
        JLabel lbTitle = new JLabel("<html>" + title + "</html>");
        JLabel lbMsg = new JLabel("<html>" + message + "</html>");

        Font f = lbTitle.getFont();
        lbTitle.setFont(new Font(f.getName(), Font.PLAIN, 18));
        lbTitle.setForeground(Color.WHITE);

        lbMsg.setForeground(Color.WHITE);
        lbMsg.setVerticalAlignment(SwingConstants.TOP);

        header.add(lbTitle, BorderLayout.CENTER);
        header.add(btCls, BorderLayout.EAST);

        header.setOpaque(false);

        this.getContentPane().setBackground(Color.BLACK);
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(header, BorderLayout.NORTH);
        this.getContentPane().add(lbMsg, BorderLayout.CENTER);

        ((JPanel) this.getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        setVisible(true);

        btCls.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        });
    }

    public void close() {
        dispose();
    }
}
