/*
 * The editor desktop's frame for a structured-text UDI.
 */
package unnamed;

import com.renlalio.apps.pac.desktop.TextTaskFrame;
import com.renlalio.common.model.udi.StructuredTextUDI;

@SuppressWarnings("serial")
public class StructuredTextFrame extends TextTaskFrame {

	public StructuredTextFrame(StructuredTextUDI udi) {
		super(udi);
	}
}
