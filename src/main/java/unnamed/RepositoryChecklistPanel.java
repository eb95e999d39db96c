/*
 * Shows a four-line checklist for a proposed repository path, each line a label with a pending,
 * valid or invalid icon and text read from the AdcVersionControl label resources. checkLocation
 * reads the path field and may rewrite a path ending in .git to its parent. It then scans around
 * the path with GitRepositories.scanForGitDir and picks the status, root, parent and child lines
 * from the scanner's answers. Finally it writes all four labels together and returns whether the
 * path can hold the repository.
 */
package unnamed;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Specialized panel used to display validity of various locations when using a Repository Path
 * (ie. checking whether or not project-related Git initialization can be performed for the path).
 */
public class RepositoryChecklistPanel extends JPanel
{
	// icons used to indicate a pending or valid/invalid state
	private static final ImageIcon pendingIcon = new ImageIcon(ResourceLoader.getImageUrl("apps/images/versioncontrol/bullet_pending.png"));
	/**
	 * These icons are static, so they are loaded once when the class is first used and shared by
	 * every panel.
	 */
	private static final ImageIcon validIcon = new ImageIcon(ResourceLoader.getImageUrl("apps/images/versioncontrol/bullet_valid.png"));
	private static final ImageIcon invalidIcon = new ImageIcon(ResourceLoader.getImageUrl("apps/images/versioncontrol/bullet_invalid.png"));

	// badge for current repository status
	private JLabel baseStatusLabel;
	private String pendingText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_PENDING");
	private String invalidExistingText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_INVALID_EXISTING");
	private String validExistingText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_VALID_EXISTING");
	private String validNewText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_VALID_NEW");

	// badge for the root of the repository path
	private JLabel rootStatusLabel;
	private String rootValidText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_ROOT_VALID");
	private String rootInvalidText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_ROOT_INVALID");

	// badge for parent repository of an invalid repository path
	private JLabel parentStatusLabel;
	private String parentValidText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_PARENT_VALID");
	private String parentInvalidText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_PARENT_INVALID");

	// badge for child repository of an invalid repository path
	private JLabel childStatusLabel;
	private String childValidText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_CHILD_VALID");
	private String childInvalidText = ResourceLoader.getLabel("apps/uilabels/AdcVersionControl","LOC_CHILD_INVALID");

	/**
	 * Creates a new instance of <code>RepositoryChecklistPanel</code>.
	 */
	public RepositoryChecklistPanel()
	{
		// GridLayout(0,1) stacks the labels in a single column of equal-height rows, in the order
		// base, root, parent, child.
		super(new GridLayout(0,1));
		setBorder(BorderFactory.createTitledBorder("Repository Checklist"));
		baseStatusLabel = new JLabel();
		baseStatusLabel.setName("baseLabel");
		rootStatusLabel = new JLabel();
		rootStatusLabel.setName("rootLabel");
		parentStatusLabel = new JLabel();
		parentStatusLabel.setName("parentLabel");
		childStatusLabel = new JLabel();
		childStatusLabel.setName("childLabel");
		add(baseStatusLabel);
		add(rootStatusLabel);
		add(parentStatusLabel);
		add(childStatusLabel);
	}

	/**
	 * Determines whether the given path can be used as a repository and adjusts the
	 * checklist display items accordingly.
	 * @param pathText The path text field being validated; must have either a directory path, or ending with ".git" (a repository).
	 * @return True if the given path is considered to be a valid repository, false if it is invalid.
	 */
	public boolean checkLocation(JTextField pathText)
	{
		String pathName = pathText.getText();
		// Each line starts in its default state: status pending and the other three valid. Only
		// the branches below change them, so an empty path shows pending and returns false.
		boolean valid = false;
		String statusText = pendingText;
		String rootText = rootValidText;
		String parentText = parentValidText;
		String childText = childValidText;
		ImageIcon statusIcon = pendingIcon;
		ImageIcon rootIcon = validIcon;
		ImageIcon parentIcon = validIcon;
		ImageIcon childIcon = validIcon;
		if (pathName.length() > 0) {
			File basePath = new File(pathName);

			// special case: test for .git given for path name; change to the parent folder
			if (basePath.getName().equalsIgnoreCase(".git")) {
				String message = "You selected a '.git' folder for the Repository Location, but the\n" +
						"the system needs to refer to the parent folder instead.\n\n" +
						"The system will automatically select the parent folder.";
				JOptionPane.showMessageDialog(this,message,"Repository Location Changed",JOptionPane.INFORMATION_MESSAGE);
				basePath = basePath.getParentFile();
				pathText.setText(basePath.getPath());
			}

			// first scan looks for a .git folder (a repository) above and below the base path
			GitDirScanner scanner = GitRepositories.scanForGitDir(basePath);

			// no scan result marks the root as invalid;
			// any other "not-null" scan result requires additional investigation
			if (scanner == null) {
				rootText = rootInvalidText;
				rootIcon = invalidIcon;
			}

			// no issues with the proposed location if there is no repository above or below
			else if (!scanner.hasGitAbove() && !scanner.hasGitBelow()) {

				// no issues with containing a repository if the repository is valid (ie. repository actually exists);
				// only possible invalid case is when .git path is found, but not a valid repository
				if (scanner.hasGitInside()) {
					// A .git found inside still fails when GitRepositories.isRepository rejects
					// the folder.
					if (!GitRepositories.isRepository(basePath.getPath())) {
						valid = false;
						statusText = invalidExistingText;
						statusIcon = invalidIcon;
					}
					else {
						valid = true;
						statusText = validExistingText;
						statusIcon = validIcon;
					}
				}

				// no issues with containing a repository if there is no .git folder (no repository exists yet)
				else if (!scanner.containsGit()) {
					valid = true;
					statusText = validNewText;
					statusIcon = validIcon;
				}
			}

			// invalid for any parent or child repositories
			else {
				// Both flags are checked separately, so the parent and child lines can be invalid
				// at the same time; the status stays pending.
				if (scanner.hasGitAbove()) {
					parentText = parentInvalidText;
					parentIcon = invalidIcon;
				}
				if (scanner.hasGitBelow()) {
					childText = childInvalidText;
					childIcon = invalidIcon;
				}
			}
		}

		// display status and return validity
		baseStatusLabel.setText(statusText);
		baseStatusLabel.setIcon(statusIcon);
		rootStatusLabel.setText(rootText);
		rootStatusLabel.setIcon(rootIcon);
		parentStatusLabel.setText(parentText);
		parentStatusLabel.setIcon(parentIcon);
		childStatusLabel.setText(childText);
		childStatusLabel.setIcon(childIcon);
		return valid;
	}

}
