/*
 * What takes the file that a FileNameChooserA picks: an image file of the selected gadgets.
 */
package unnamed;

interface ChooserHostA {

  void imageChosen(String path);
}
