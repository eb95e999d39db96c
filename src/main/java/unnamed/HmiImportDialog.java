/*
 * Offers to import an HMI file into the open project's HMI data.
 */
package unnamed;

import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.hmi.HMIDataManager;
import com.renlalio.common.model.hmi.HMIImportData;

import java.awt.Frame;

/**
 * Everything happens in the constructor: creating the object reads the file and shows the dialogs,
 * and nothing needs calling afterwards.
 */
public class HmiImportDialog {

   public HmiImportDialog(Frame owner, boolean modal, String hmiFilePath) {
      CommResult result = new ProjectTransfer().readHmiImportData(hmiFilePath);
      // Any nonzero status counts as a failed read, so the payload is only used after a status of
      // 0.
      if (result.getStatus() != 0) {
         ErrorDialogs.showError(owner, "Cannot read the HMI project " + hmiFilePath, "HMI Import Error");
      } else if (ErrorDialogs.showConfirm(owner, "Import the HMI project " + hmiFilePath + "?", "Import HMI Project", 0) == 0) {
         // Only a confirmation answer of 0 imports; the payload's manager is copied into the
         // shared HMIDataManager, and any other answer leaves the data unchanged.
         HMIDataManager.getInstance().copyFrom(((HMIImportData) result.getPayload()).getManager());
      }
   }
}
