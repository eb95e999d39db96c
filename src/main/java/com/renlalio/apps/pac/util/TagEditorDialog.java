/*
 * Modal dialog that shows tags which are used but not defined yet, with the data type and array
 * sizes found for each, and creates them in their dictionaries when the user confirms. An
 * optional validator sees the created tags; when it refuses them the dialog stays open.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import unnamed.ValueProperty;

public class TagEditorDialog extends JDialog {

    private final List<ValueProperty> tags;
    private final List<int[]> dimensions;
    private final Function<List<AdcAbstractTag>, Boolean> validator;
    private boolean confirmed;

    /**
     * @param tags          the tags to create, each a ValueProperty whose value is the new tag
     * @param dimensions    for each tag its array sizes, column size first; empty for a scalar
     * @param structureName the structure the tags belong to, or "" for none
     * @param validator     checks the created tags, or null
     */
    public TagEditorDialog(Window owner, List<ValueProperty> tags, List<int[]> dimensions, String structureName,
            String structureTypeName, Function<List<AdcAbstractTag>, Boolean> validator) {
        super(owner, "Create Tags", ModalityType.APPLICATION_MODAL);
        this.tags = tags;
        this.dimensions = dimensions;
        this.validator = validator;

        String[] rows = IntStream.range(0, tags.size()).mapToObj(this::describe).toArray(String[]::new);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            if (createTags()) {
                confirmed = true;
                dispose();
            }
        });
        cancel.addActionListener(e -> dispose());
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JLabel(structureName == null || structureName.isEmpty()
                ? "These tags are not defined. Create them?"
                : "These tags of " + structureName + " are not defined. Create them?"), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(new JList<>(rows)), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    private String describe(int i) {
        ValueProperty property = tags.get(i);
        AdcAbstractTag tag = (AdcAbstractTag) property.getValue();
        int[] sizes = dimensions.get(i);
        return tag.getTagName() + "  " + TagDataType.getEnum(property.getSpec().getDefaultType())
                + (sizes.length == 0 ? "" : Arrays.stream(sizes).mapToObj(String::valueOf).collect(Collectors.joining(", ", " [", "]")));
    }

    /** Creates the tags with their sizes; false when the validator refuses them. */
    private boolean createTags() {
        List<AdcAbstractTag> created = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            ValueProperty property = tags.get(i);
            AdcAbstractTag tag = (AdcAbstractTag) property.getValue();
            created.add(property.getDictionary().createTag(tag.getTagName(), property.getSpec(), 0, dimensions.get(i)));
        }
        if (validator != null && !validator.apply(created)) {
            return false;
        }
        for (int i = 0; i < created.size(); i++) {
            tags.get(i).getDictionary().addTag(created.get(i));
        }
        return true;
    }

    /** True when the user confirmed and the tags were created. */
    public boolean isConfirmed() {
        return confirmed;
    }
}
