/*
 * Shows an error message in a frame: the message fills a white text area in the center, and an
 * Okay button below it hides the frame, which listens for its own button's action.
 */
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A frame that displays an error message
 */
public class ErrorWindow extends JFrame implements ActionListener {

    JList list;

    public ErrorWindow(String message) {

        super("An error occurred");

        setBackground(Color.lightGray);

        JTextArea explanation = new JTextArea(message);
        explanation.setBackground(Color.white);
        getContentPane().add("Center", explanation);

        JButton button = new JButton("Okay");
        button.addActionListener(this);
        getContentPane().add("South", button);

        // The frame is sized here but never shown, so the caller must call setVisible(true).
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand() == "Okay") {
            // Hiding does not dispose the frame.
            setVisible(false);
        }
    }
}
