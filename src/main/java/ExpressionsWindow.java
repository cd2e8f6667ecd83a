/*
 * An internal frame with an entry row (label, text field, "+" and "X" buttons) above an
 * ExpressionsPanel that takes the remaining space. Enter in the field or "+" creates an Expression
 * for the typed text in the current stack frame, adds it to the panel with "<computing>"
 * placeholders and sends an "Eval" LawyerMessage. "X", Delete or Backspace remove the selected
 * rows. Other classes reach the panel through the forwarding methods.
 */
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class ExpressionsWindow extends JInternalFrame 
    implements ActionListener, KeyListener, MouseListener {
  ExpressionsPanel expressionsPanel;
  JTextField expressionField;
  JLabel expressionLabel;

  ExpressionsWindow() {
    // The four booleans make the frame resizable, closable, maximizable and iconifiable.
    super("Expressions", true, true, true, true);
    GridBagLayout gb = new GridBagLayout();
    // One constraints object is reused and setConstraints copies its current values, so settings
    // carry over; for example, fill HORIZONTAL set for the field also applies to both buttons.
    GridBagConstraints gbc = new GridBagConstraints();
    getContentPane().setLayout(gb);
    expressionLabel = new JLabel("Expr: ");
    KDB.useDialogFont(expressionLabel);
    expressionLabel.setForeground(Color.black);
    getContentPane().add(expressionLabel);
    gbc.weightx = 0.0;
    gb.setConstraints(expressionLabel, gbc);
    expressionField = new JTextField();
    expressionField.addKeyListener(this);
    expressionField.setFont(KDB.config.codeFont);
    getContentPane().add(expressionField);
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gb.setConstraints(expressionField, gbc);
    JButton addExpressionButton = new JButton("+");
    addExpressionButton.setActionCommand("Add");
    KDB.useDialogFont(addExpressionButton);
    addExpressionButton.addActionListener(this);
    gbc.weightx = 0.0;
    gb.setConstraints(addExpressionButton, gbc);
    getContentPane().add(addExpressionButton);
    JButton removeExpressionButton = new JButton("X");
    removeExpressionButton.setActionCommand("Remove");
    KDB.useDialogFont(removeExpressionButton);
    removeExpressionButton.addActionListener(this);
    // REMAINDER ends the first row after "X", which puts the panel on its own row.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 0.0;
    gb.setConstraints(removeExpressionButton, gbc);
    getContentPane().add(removeExpressionButton);
    expressionsPanel = new ExpressionsPanel();
    // These key bindings fire with no action command while focus is inside the panel, and
    // actionPerformed treats that as a removal.
    expressionsPanel.registerKeyboardAction(this, null,
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    expressionsPanel.registerKeyboardAction(this, null,
                KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    getContentPane().add(expressionsPanel);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    gb.setConstraints(expressionsPanel, gbc);
  }

  public void actionPerformed(ActionEvent e) {
    String commandString = e.getActionCommand();
    // The button commands are "Add" and "Remove"; any other non-null command does nothing.
    if (commandString != null) {
      if (commandString.equals("Add"))
        addEnteredExpression();
      if (commandString.equals("Remove"))
        removeSelectedExpressions();
      return;
    }
    expressionsPanel.removeSelectedExpressions();
  }

  public void keyTyped(KeyEvent e) {}

  public void keyReleased(KeyEvent e) {}

  public void keyPressed(KeyEvent e) {
    int keyCode = e.getKeyCode();
    // Only Enter acts; other keys reach the field as usual.
    if (keyCode == KeyEvent.VK_ENTER) {
      addEnteredExpression();
    }
  }

  void addEnteredExpression() {
    // With no current frame, nothing is added and the text stays in the field.
    if (KDB.config.currentStackFrame == null)
      return;
    // Type and value start as "<computing>", which updateExpression does not count as a change
    // when the first result arrives.
    Expression expr = new Expression(expressionField.getText(),
      "<computing>", "<computing>",
      KDB.config.currentStackFrame.memoryOffset, 0, 0);
    this.addExpression(expr);
    // The expression is evaluated in the frame it was created in.
    new LawyerMessage("Eval", expr.name, expr.type, expr.value,
          expr.stackFrameMemoryOffset, 0, expr.flags, null).send();
    // The field is cleared only after the message is sent.
    expressionField.setText("");
  }

  void removeSelectedExpressions() {
    expressionsPanel.removeSelectedExpressions();
  }

  /**
   * Forwarders so that callers holding the window can reach its panel.
   */
  public void updateExpression(Expression e) {
    expressionsPanel.updateExpression(e);
  }

  public void updateAllExpressions() {
    expressionsPanel.updateAllExpressions();
  }

  public void addExpression(Expression e) {
    expressionsPanel.addExpression(e);
  }

  public void treeChanged() {
    expressionsPanel.treeChanged();
  }

  /**
   * The MouseListener methods do nothing.
   */
  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}

  public void mousePressed(MouseEvent e) {}

  public void mouseReleased(MouseEvent e) {}

  public void mouseClicked(MouseEvent e) {}

}
