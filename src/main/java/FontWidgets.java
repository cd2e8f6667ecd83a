/*
 * A holder for one font setting's label, face and size menus, bold box and panel.
 */
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class FontWidgets {
   JLabel label;
   JComboBox faceMenu;
   JComboBox sizeMenu;
   JCheckBox boldCheckbox;
   JPanel panel;
}
