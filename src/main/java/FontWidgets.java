import com.sun.java.swing.JCheckBox;
import com.sun.java.swing.JComboBox;
import com.sun.java.swing.JLabel;
import com.sun.java.swing.JPanel;

/**
 * Groups the widgets for one font choice: face, size, bold, their label and their panel.
 */
class FontWidgets {
   JLabel label;
   JComboBox faceMenu;
   JComboBox sizeMenu;
   JCheckBox boldCheckbox;
   JPanel panel;
}
