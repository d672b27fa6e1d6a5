/*
 * Forwards Cancel button clicks to commandSearchSHP.btnCancel_actionPerformed, which disposes of
 * the search dialog.
 */
package DbMAP.utils.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class commandSearchSHP_btnCancel_actionAdapter implements ActionListener {
  commandSearchSHP adaptee;
  commandSearchSHP_btnCancel_actionAdapter(commandSearchSHP adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.btnCancel_actionPerformed(e);
  }
}
