/*
 * The comment of an instruction in its editor: a titled text area of a few lines. Its value is the
 * comment text; an empty comment is null. In the editor it is given, Ctrl+Enter accepts the edit
 * as the OK button does, since Enter itself starts a new line.
 */
package unnamed;

import com.renlalio.apps.pac.editor.instruction.InstructionEditor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class CommentField extends JPanel implements DependentControl {

    private static final long serialVersionUID = 1L;

    private final JTextArea textArea = new JTextArea(3, 30);

    public CommentField() {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Comment"));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    /**
     * Binds Ctrl+Enter in the text to accepting the editor.
     */
    public void setEditor(InstructionEditor editor) {
        textArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "accept-editor");
        textArea.getActionMap().put("accept-editor", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                editor.accept();
            }
        });
    }

    @Override
    public Object getValue() {
        String text = textArea.getText();
        return text.isEmpty() ? null : text;
    }

    @Override
    public void setValue(Object value) {
        textArea.setText(value == null ? "" : value.toString());
    }
}
