/*
 * Forwards OK button clicks to commandSearchSHP.btnOk_actionPerformed, which either advances the
 * dialog's stage or runs the search.
 */
package DbMAP.utils.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class commandSearchSHP_btnOk_actionAdapter implements ActionListener {
  commandSearchSHP adaptee;
  commandSearchSHP_btnOk_actionAdapter(commandSearchSHP adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.btnOk_actionPerformed(e);
  }
}
