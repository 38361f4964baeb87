package com.seldaren.imagebank;

import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/*
 * Shows only the folder's own name in the list;
 * the full path is shown in the label under the list.
 */
class FolderListRenderer extends DefaultListCellRenderer {

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		return super.getListCellRendererComponent(list, new File((String) value).getName(),
				index, isSelected, cellHasFocus);
	}
}
