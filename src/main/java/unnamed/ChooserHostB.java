/*
 * What takes the file that a FileNameChooserB picks: a background image file of the selected gadgets.
 */
package unnamed;

interface ChooserHostB {

  void backgroundChosen(String path);
}
