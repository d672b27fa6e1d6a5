/*
 * Forwards selection changes in the search dialog's field list to fieldList_itemStateChanged,
 * which refreshes the OK button's label and enabled state.
 */
package DbMAP.utils.dialogs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class commandSearchSHP_fieldList_itemAdapter implements ItemListener {
  commandSearchSHP adaptee;
  commandSearchSHP_fieldList_itemAdapter(commandSearchSHP adaptee) {
    this.adaptee = adaptee;
  }

  public void itemStateChanged(ItemEvent e) {
    adaptee.fieldList_itemStateChanged(e);
  }
}
