/*
 * What takes the file that a FileNameChooserC picks: a script file of the selected gadgets.
 */
package unnamed;

interface ChooserHostC {

  void scriptChosen(String path);
}
