/*
 * Backs a tree node for a task stored in the task library, providing its context menu, rename and
 * comment editing, deletion and a view-only editor dialog. Editing and deletion both find the
 * owning TaskGroup from the node's library path (getTaskPath, then group name, then group index),
 * change its path set and task list, and then save the group. The viewer builds a source or ladder
 * editor and installs the task's tag dictionary on AdcSystem only while the modal dialog is open.
 * The nested table models feed a JIDE HierarchicalTable whose expandable rows become child tables,
 * built on demand by a component factory and sharing one selection group with their parent.
 */
package unnamed;

import com.renlalio.apps.pac.action.ClipboardActions;
import com.renlalio.apps.pac.action.ProjectActions;
import com.renlalio.apps.pac.action.TaskActions;
import com.renlalio.apps.pac.action.ToolbarActions;
import com.renlalio.apps.pac.desktop.DesktopHolder;
import com.renlalio.apps.pac.desktop.DesktopPanel;
import com.renlalio.apps.pac.editor.CommittableEditor;
import com.renlalio.apps.pac.editor.ProjectNode;
import com.renlalio.apps.pac.editor.ladder.LadderEditorPanel;
import com.renlalio.apps.pac.editor.sortview.SortViewTransferHandler;
import com.renlalio.apps.pac.editor.stext.SourceEditorPanel;
import com.renlalio.apps.pac.util.NameUtil;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.events.ItemEvent;
import com.renlalio.apps.ui.AppDialog;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.ui.MenuAction;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.datatransfer.types.TransferType;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.AdcTaskFileSystem;
import com.renlalio.common.model.project.AdcTaskFileSystem.TaskPath;
import com.renlalio.common.model.project.TaskLibrary;
import com.renlalio.common.model.project.TaskLibrary.LibraryTask;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.structures.StructElementDef;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArray;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.HierarchicalTableModel;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.grid.TreeLikeHierarchicalPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class LibraryTaskNode extends TreeNodeBase
{
	public LibraryTaskNode(LibraryTask task)
	{
		super(task);
	}
	@Override
	public boolean isEditable()
	{
		return true;
	}
	@Override
	public JPopupMenu createContextMenu(JTree tree)
	{
		// The whole submenu is disabled when project changes are not allowed, but its items are
		// still built.
		JMenu createTaskMenu = new JMenu("Create Task in");
		createTaskMenu.setEnabled(PacUtils.allowsProjectChange());
		ProjectNode projectNode = (ProjectNode)((DefaultTreeModel)tree.getModel()).getRoot();
		//	children of the first child of the root are the task groups offered as targets
		TreeNode tasksNode = projectNode.getFirstChild();
		// One menu item is created per task group node, labelled with that node's toString.
		List<? extends TreeNode> taskGroups = Collections.list(tasksNode.children());
		taskGroups.forEach(childNode -> {
			MenuAction action = new MenuAction(childNode.toString())
			{
				@Override
				public void onAction(ActionEvent event)
				{
					try
					{
						( (SortViewTransferHandler)tree.getTransferHandler() ).importTask(tree, LibraryTaskNode.this, (ProjectNode)childNode);
					}
					catch(IllegalArgumentException ex)
					{
						// An IllegalArgumentException without a cause is swallowed silently; only
						// one carrying a cause produces an error dialog.
						if(ex.getCause() != null)
						{
							ErrorDialogs.showError(AppContext.getMainFrame(), "Task could not be imported for the following reason:\n\n" +
									ex.getCause().getMessage(), "Task Import Failure");
						}
					}
				}
			};
			createTaskMenu.add(action);
		});

		JPopupMenu popup = new JPopupMenu();

		// The view item is enabled only when project changes are allowed, like the Create Task
		// submenu.
		popup.add(MenuAction.create("View", e->openEditor(false), PacUtils.allowsProjectChange()));
		popup.add(createTaskMenu);
		popup.add(new MenuAction("Create UDI Definition")
		{
			@Override
			public void onAction(ActionEvent event)
			{
				UiHub.getInstance().createUdiDefinition((AdcTask)getUserObject());
			}
		});
		popup.add(new NodeMenuItem(tree, "", false));
		popup.add(popup.add(TaskMenuActions.getInstance().createAction()));

		popup.addSeparator();
		popup.add(ToolbarActions.createEditAction());
		popup.addSeparator();
		popup.add(ClipboardActions.createCopyAction());
		popup.add(TaskActions.createPasteAction());
		popup.add(ProjectActions.createDeleteAction());
		popup.addSeparator();
		popup.add(new AbstractAction("Properties")
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				LibraryTask task = (LibraryTask)getUserObject();
				// The dialog is pre-filled with the current name and comment; a null result means
				// the user cancelled, and nothing is applied.
				PropertiesDialog dlg = new PropertiesDialog(tree, "Library Task", task.getTaskName(), task.getComment());
				NodeProperties props = dlg.showDialog();
				if(props != null)
					applyProperties(tree, props);
			}
		});

		return popup;
	}
	@Override
	public void applyProperties(JTree tree, NodeProperties props)
	{
		// An invalid name rejects the whole change, including any comment edit made in the same
		// dialog.
		if(!NameUtil.isValidName(props.getName()))
		{
			ErrorDialogs.showError(AppContext.getMainFrame(), ResourceLoader.getString("apps/uilabels/AdcActionMessages", "RENAME_TASK_NAME_INVALID", props.getName()), ResourceLoader.getString("apps/uilabels/AdcActions", "ERROR"));
			return;
		}
		String groupName = TaskGroup.getGroupNameFromLibPath(getTaskPath().getPath());
		int groupIndex = TaskLibrary.getInstance().getTaskGroupIndex(groupName);
		TaskGroup taskGroup = (TaskGroup)TaskLibrary.getInstance().getTaskGroups().get(groupIndex);

		AdcTaskFileSystem taskPaths = taskGroup.getTaskPaths();
		LibraryTask task = (LibraryTask)getUserObject();
		AdcTaskFileSystem.TaskPath taskPath = getTaskPath();

		boolean groupChanged = false;
		String newName = props.getName();

		// The comparison is case-sensitive, so "Main" to "MAIN" counts as a rename; the task, the
		// group's path set and the tree label are all updated.
		if(!task.getTaskName().equals(newName))
		{
			task.setTaskName(newName);
			taskPaths.renamePath(taskPath, newName);
			((DefaultTreeModel)tree.getModel()).nodeChanged(this);
			groupChanged = true;
		}
		String comment = props.getComment();
		if(!task.getComment().equals(comment))
		{
			task.setComment(comment);
			groupChanged = true;
		}
		// The group is written at most once and only if something changed; an unchanged name and
		// comment cause no save.
		if(groupChanged)
			TaskLibrary.saveGroup(taskGroup);
	}
	@Override
	public void onDelete(ActionEvent e)
	{
		deleteTask(e, false);
	}
	/**
	 * With fromDnD true the confirmation is skipped and e may be null, as removeNode passes;
	 * otherwise e's source must be a JComponent.
	 */
	public void deleteTask(ActionEvent e, boolean fromDnD)
	{
		if(!fromDnD)
		{
			int yesNo = JOptionPane.showConfirmDialog(AppContext.getWindowFor((JComponent)e.getSource()),
					"Are you sure you want to delete the library task \'" + this + "\'?", "Delete Library Task", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(yesNo != JOptionPane.YES_OPTION)
				return;
		}
		AdcTaskFileSystem.TaskPath taskPath = getTaskPath();
		String groupName = TaskGroup.getGroupNameFromLibPath(taskPath.getPath());
		int groupIndex = TaskLibrary.getInstance().getTaskGroupIndex(groupName);
		TaskGroup taskGroup = (TaskGroup)TaskLibrary.getInstance().getTaskGroups().get(groupIndex);
		// The path entry is removed before the task entry, both looked up by the node name.
		taskGroup.getTaskPaths().removePath(taskGroup.getPathFromName(taskPath.getNodeName()));
		taskGroup.removeByName(taskPath.getNodeName());

		TaskLibrary.saveGroup(taskGroup);
		// The path is computed again from the tree after the save; the node is still in the tree,
		// so this is the same path that was just removed.
		final TaskPath currentTaskPath = getTaskPath();
		final Object[] args = new Object[] { currentTaskPath };
		// Listeners receive a one-element array holding the deleted task's path.
		EventBus.post(new ItemEvent(args, ItemEvent.Kind.DELETED));
	}

	@Override
	public void openEditor(boolean isWorkspace)
	{
		LibraryTask libTask = (LibraryTask)getUserObject();
		// A TextTask gets a source editor; any other kind gets a ladder editor built from the
		// library task itself.
		AdcTask task = libTask.toTask(false);
		CommittableEditor editor =  (task instanceof TextTask) ? new SourceEditorPanel((TextTask)task) : new LadderEditorPanel(libTask, false);
		AppDialog dlg = new AppDialog(DesktopHolder.getDesktop(),
				"Library Task - " + libTask.getTaskName(), true);
		dlg.setIconImage(ResourceLoader.loadImage("apps/images/task_editor.png"));
		JButton bCancel = new JButton("Close");
		bCancel.addActionListener(e -> dlg.dispose());
		dlg.addCloseButton(bCancel);
		dlg.setDefaultButton(bCancel);
		JButton bViewTags = new JButton("View Tags");
		dlg.addButton(bViewTags);
		// One dictionary instance serves both the View Tags table and the global dictionary set
		// while the dialog is open.
		TagNameDictionary dict = libTask.getDictionary();
		//	presents a simple tag table without data
		bViewTags.addActionListener(e -> {
			// Structure elements are filtered out because they appear as child rows under their
			// structure tag.
			TagTableModel tableModel = new TagTableModel(dict.values().stream().filter(t -> !t.isStructureElement()).collect(Collectors.toList()));
			showTableDialog(tableModel, null);
		});

		Container contentPane = dlg.getContentPane();
		( (JComponent)contentPane ).setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		// The editor must be a JPanel; its desktop panel is moved out of it and placed across the
		// top of the dialog.
		JPanel panel = (JPanel)editor;
		contentPane.add(panel, BorderLayout.CENTER);
		DesktopPanel desktopPanel = editor.getDesktopPanel();
		panel.remove(desktopPanel);
		contentPane.add(desktopPanel, BorderLayout.NORTH);

		dlg.setPreferredSize(new Dimension(800, 600));
		// The modal setVisible blocks until the dialog closes, so the task's dictionary is active
		// exactly while the editor is shown; afterwards it is cleared and the editor destructed.
		AdcSystem.setTagDictionary(dict);
		dlg.setVisible(true);
		AdcSystem.setTagDictionary((TagDictionary)null);
		editor.destruct();
	}
	@Override
	public boolean isNameAvailable(NodeProperties props, ProjectNode parent)
	{
		String name = props.getName();
		// The clash check runs only when the parent is another node and compares with this node's
		// own name, ignoring case, so "Main" and "main" collide.
		if(parent != this)
			if(getProperties().getName().equalsIgnoreCase(name))
			{
				JOptionPane.showMessageDialog(AppContext.getActiveFrame(), "The name "
						+ "\'" + name + "\' already exists in the same group.", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		return true;
	}
	@Override
	public ProjectNode getGroupParent()
	{
		// Walks up to the nearest TaskGroupNode; if none exists, the topmost node is returned.
		// Every ancestor must be a ProjectNode.
		ProjectNode searchNode = (ProjectNode)parent;
		while(!(searchNode instanceof TaskGroupNode)
				&& (searchNode.getParent() != null))
		{
			searchNode = (ProjectNode)searchNode.getParent();
		}
		return searchNode;
	}
	@Override
	public Icon getIcon()
	{
		return null;
	}
	@Override
	public String getToolTipText()
	{
		return null;
	}
	@Override
	public boolean isDropTarget()
	{
		return false;
	}
	@Override
	public boolean isSelectable()
	{
		return false;
	}
	@Override
	public boolean isMonitoring()
	{
		return false;
	}
	@Override
	public void onModelUpdate(DefaultTreeModel model)
	{

	}
	@Override
	public TransferType getDataTransferType()
	{
		return TransferType.LIBTASK;
	}
	@Override
	public void removeNode(JTree tree, TreePath path)
	{
		// Removal from the tree deletes without confirmation and without an event.
		deleteTask(null, true);
	}
	@Override
	public String getDescription()
	{
		LibraryTask LibraryTask = (LibraryTask)getUserObject();
		return "<html><b>" + LibraryTask.getTaskName() + "</b></html>";
	}

	public TaskPath getTaskPath()
	{
		//	converting from the tree path to the full library path, which includes the task group name; this way, we can use this
		//		path to find the TaskGroup that owns this node
		String treePath = TreePaths.toLibraryPath(getPath(), true);
		// The node's display string becomes the task's node name within the path.
		TaskPath path = new TaskPath(treePath, toString(), false);
		return path;
	}

	/**
	 * Rows are built once, in the constructor, by applying rowsFunction to the source.
	 * setSourceData runs there too, before any subclass field initializers, so subclass fields it
	 * sets must not have initializers or they would be reset.
	 */
	abstract static class TableNodeModel<T> extends DefaultTableModel implements HierarchicalTableModel
	{
		private TableNodeModel(T source, Function<T, Stream<Object[]>> rowsFunction, Object[] columnNames)
		{
			super(rowsFunction.apply(source).toArray(Object[][]::new), columnNames);
			setSourceData(source);
		}
		abstract void setSourceData(T source);
		/**
		 * All tables are read-only.
		 */
		@Override 
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
		@Override
		public boolean isExpandable(int rowIndex)
		{
			// Every row is treated as hierarchical, but only rows that report a child can be
			// expanded.
			return hasChild(rowIndex);
		}
		@Override
		public boolean isHierarchical(int rowIndex)
		{
			return true;
		}
		abstract String getTitle();
	}

	static class TagTableModel extends TableNodeModel<Collection<AdcAbstractTag>>
	{
		/**
		 * Deliberately left without an initializer; see the constructor rule on TableNodeModel.
		 */
		private List<AdcAbstractTag> tags;

		private TagTableModel(Collection<AdcAbstractTag> tags)
		{
			// Each tag yields a row of its structure element name and display data type.
			super(tags, source -> source.stream().map(t -> new Object[] { t.getStructElementName(), t.getDisplayDataType() }), new Object[] { "Name", "Type" });
		}
		void setTags(Collection<AdcAbstractTag> tags)
		{
			// Copied into a list for index access; row indices match because the rows were
			// produced from the same collection in the same iteration order.
			this.tags = tags.stream().collect(Collectors.toList());
		}
		@Override
		public Object getChildValueAt(int rowIndex)
		{
			// Array tags expand into one element tag per index; any other expandable tag expands
			// into its structure element tags.
			AdcAbstractTag tag = tags.get(rowIndex);
			if(tag.isArrayTag())
			{
				AdcArray array = (AdcArray)tag.getInitValue();
				List<AdcAbstractTag> elements = new ArrayList<>();
				//	walks the array indices until getNextIndex returns null
				Stream.iterate(array.getFirstIndex(), i -> array.getNextIndex(i))
					.allMatch(i -> (i != null) && elements.add(new AdcArrayTag(tag, i)));
				return new TagTableModel(elements);
			}
			else
				return new TagTableModel(tag.getStructElementTags());
		}
		@Override
		public boolean hasChild(int rowIndex)
		{
			AdcAbstractTag tag = tags.get(rowIndex);
			return tag.isArrayTag() || tag.isStructure();
		}
		@Override
		String getTitle()
		{
			return "Tags";
		}
		AdcAbstractTag getTagAt(int row)
		{
			// Out-of-range rows, including -1 for no selection, give null instead of throwing.
			return (row >= 0) && (row < tags.size()) ? tags.get(row) : null;
		}
		@Override
		void setSourceData(Collection<AdcAbstractTag> sourceData)
		{
			setTags(sourceData);
		}
	}

	static class StructureTableModel extends TableNodeModel<StructElementDef>
	{
		private StructElementDef structDef;

		StructureTableModel(Structure structure)
		{
			// Five columns per element; Elements holds the first dimension, or 0 when there are no
			// dimensions.
			super(structure.getDefinition(), def -> IntStream.range(0, def.getElementCount())
				.mapToObj(i -> new Object[] { def.getElementName(i), def.getBasicElementType(i),
						TagTypes.isArrayType(def.getElementDataType(i)), def.getDimensions(i).length > 0 ? def.getDimensions(i)[0] : 0,
								def.getElementComment(i) }), new Object[] { "Name", "Type", "Array", "Elements", "Comment" });
		}
		void setStructDef(StructElementDef structDef)
		{
			this.structDef = structDef;
		}
		@Override
		public Object getValueAt(int row, int column)
		{
			// The Elements cell is blank for non-array rows, so a scalar's stored 0 is shown as
			// empty.
			return (column == 3) && !(boolean)super.getValueAt(row, 2) ? null : super.getValueAt(row, column);
		}
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			// Declaring Boolean and Integer classes lets JTable render the Array flag as a check
			// box and the count as a number.
			return (columnIndex == 2) ? Boolean.class : ( (columnIndex == 3) ? Integer.class : Object.class);
		}
		@Override
		public Object getChildValueAt(int rowIndex)
		{
			String structName = structDef.getStructureTypeName(rowIndex);
			return new StructureTableModel(StructureRegistry.findStructure(structName));
		}
		@Override
		public boolean hasChild(int rowIndex)
		{
			// Only elements whose definition names a structure type can expand; the child model
			// comes from the registry under that name.
			String structName = structDef.getStructureTypeName(rowIndex);
			return structName != null;
		}
		@Override
		String getTitle()
		{
			return "Structure";
		}
		@Override
		void setSourceData(StructElementDef sourceData)
		{
			setStructDef(sourceData);
		}
	}

	class TagTable extends HierarchicalTable
	{
		private ListSelectionModelGroup selectionGroup;
		private CellStyle cellStyle;

		private TagTable(TableNodeModel<?> model, TagTable parent)
		{
			super(model);
			// Child tables reuse the top-level table's group, so all nested levels coordinate
			// selection as one.
			selectionGroup = parent != null ? parent.selectionGroup : new ListSelectionModelGroup();
			selectionGroup.add(getSelectionModel());
			setCellRendererManagerEnabled(false);
			setDoubleClickEnabled(false);
			setShowSortOrderNumber(false);
			setShowHorizontalLines(false);
			setShowVerticalLines(true);
			setMarginBackground(Color.white);
			setGridColor(new Color(200,200,200));
			getTableHeader().setReorderingAllowed(false);
			setComponentFactory(new ChildComponentFactory());
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// A left click on a cell attempts to start editing there and focuses the editor
			// component if one was created.
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent event)
				{
					if(SwingUtilities.isLeftMouseButton(event))
					{
						int row = rowAtPoint(event.getPoint());
						int column = columnAtPoint(event.getPoint());
						if((column >= 0) && (row >= 0))
						{
							editCellAt(row, column);
							Component editor = TagTable.this.getEditorComponent();
							if(editor != null)
								editor.requestFocusInWindow();
						}
					}
				}
			});
		}
		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			// The viewport is as large as the whole table, so nested tables grow instead of
			// scrolling inside themselves.
			return getPreferredSize();
		}
		public CellStyle getCellStyleAt(int rowIndex, int columnIndex)
		{
			// A single CellStyle is shared by all cells and created on first use with the parent's
			// background, so the alignment must be set again on every call.
			if(cellStyle == null)
			{
				cellStyle = new CellStyle();
				cellStyle.setBackground(getParent().getBackground());
			}
			Class<?> columnClass = getColumnClass(columnIndex);
			// Integer columns are right-aligned, Boolean columns centred, and all others
			// left-aligned.
			cellStyle.setHorizontalAlignment((columnClass == Integer.class) ? SwingConstants.RIGHT : (columnClass == Boolean.class ? SwingConstants.CENTER : SwingConstants.LEFT));
			return cellStyle;
		}
		private class ChildComponentFactory implements HierarchicalTableComponentFactory
		{
			@Override
			public Component createChildComponent(HierarchicalTable table, Object value, int rowIndex)
			{
				// The parent table is passed so the child joins its selection group.
				TagTable childTable = new TagTable((TableNodeModel<?>)value, (TagTable)table);
				childTable.setComponentFactory(new ChildComponentFactory());
				//	a resized child table makes the parent table lay out again
				childTable.addComponentListener(new ComponentAdapter()
				{
					@Override
					public void componentResized(ComponentEvent e)
					{
						table.revalidate();
					}
				});
				JScrollPane childScroller = new JScrollPane(childTable);
				childScroller.setBorder( BorderFactory.createLineBorder(Color.GRAY) );
				childScroller.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
				childScroller.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
				//	removing all wheel listeners so mouse wheel events reach the enclosing components
				Stream.of( childScroller.getMouseWheelListeners() ).forEach( mwl -> childScroller.removeMouseWheelListener(mwl) );
				TreeLikeHierarchicalPanel panel = new TreeLikeHierarchicalPanel(childScroller);
				panel.setBackground(childTable.getMarginBackground());
				panel.setOpaque(true);
				return panel;
			}
			/**
			 * Nothing is released when a child is collapsed.
			 */
			@Override
			public void destroyChildComponent(HierarchicalTable table, Component component, int rowIndex)
			{
			}
		}
	}

	private void showTableDialog(TableNodeModel<?> model, Component headerComponent)
	{
		// Passing a null parent makes this the root table with a new selection group.
		TagTable table = new TagTable(model, null);
		JScrollPane scroller = new JScrollPane(table);
		// The dialog is 600x400 without a header component and 500x300 with one.
		scroller.setPreferredSize(headerComponent == null ? new Dimension(600, 400) : new Dimension(500, 300));

		AppDialog dlg = new AppDialog(AppContext.getActiveFrame(), model.getTitle(), true);
		dlg.setIconImage(ResourceLoader.loadImage("apps/images/task_editor.png"));

		JButton bCancel = new JButton("Close");
		bCancel.addActionListener(e -> dlg.dispose());
		dlg.addCloseButton(bCancel);
		dlg.setDefaultButton(bCancel);

		Container contentPane = dlg.getContentPane();
		( (JComponent)contentPane ).setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		if(headerComponent != null)
			contentPane.add(headerComponent, BorderLayout.NORTH);
		contentPane.add(scroller, BorderLayout.CENTER);
		dlg.pack();
		// The dialog is modal, so this returns only after it is closed.
		dlg.setVisible(true);
	}
}
