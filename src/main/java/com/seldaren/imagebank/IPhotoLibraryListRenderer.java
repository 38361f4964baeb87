package com.seldaren.imagebank;

/*
 * iPhoto libraries are folders too: the list shows the library folder's own name.
 */
class IPhotoLibraryListRenderer extends FolderListRenderer {
}
