package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.bridaren.messages.Messages;
import si.bridaren.mail.MailFolder2;

/**
 * Theme-aware folder list for the mail window.  Folder selections made with
 * the mouse are reported to a {@link FolderSelectionListener}.
 */
public final class FolderPanel extends JPanel {
	private static final Font PLAIN = UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 12);
	private static final Font BOLD = UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 12);
	private static final Font SMALL_BOLD = UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 10);

	public interface FolderSelectionListener {
		void onFolderSelected(String path);
	}

	private Theme t;
	private final JPanel folderList;
	private final List<FolderItem> folderItems = new ArrayList<FolderItem>();
	/**
	 * Matched against folder paths, so a row can show as selected before any folders are set.
	 */
	private String selectedFolder = "INBOX";
	private FolderSelectionListener selectionListener;

	public FolderPanel(Theme t) {
		this.t = t;
		setLayout(new BorderLayout());
		setBackground(t.background);
		setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
		setPreferredSize(new Dimension(160, 0));

		JLabel heading = new JLabel(Messages.get("folderpanel.mail"));
		heading.setForeground(t.textMuted);
		heading.setFont(SMALL_BOLD);
		add(heading, BorderLayout.NORTH);

		folderList = new JPanel();
		folderList.setLayout(new BoxLayout(folderList, BoxLayout.Y_AXIS));
		folderList.setBackground(t.background);
		add(folderList, BorderLayout.CENTER);
	}

	public void setSelectionListener(FolderSelectionListener l) {
		this.selectionListener = l;
	}

	/** Rebuilds the rows in the order of the given list. */
	public void setFolders(List<MailFolder2> folders) {
		// Old rows and their mouse listeners are discarded. The badges start again from each
		// folder's own data.
		folderList.removeAll();
		folderItems.clear();
		for (MailFolder2 folder : folders) {
			FolderItem item = new FolderItem(folder);
			folderItems.add(item);
			folderList.add(item);
		}
		// The trailing glue takes spare height so rows stay packed at the top.
		folderList.add(Box.createVerticalGlue());
		folderList.revalidate();
		folderList.repaint();
	}

	public void setSelectedFolder(String folderPath) {
		this.selectedFolder = folderPath;
		// Every row is restyled because only one may appear active. The selection listener is not
		// notified of programmatic changes.
		for (FolderItem item : folderItems) item.refreshStyle();
	}

	/**
	 * Updates the count badge of the folder with the given path.  The unread
	 * count is shown when positive, otherwise the message count when positive.
	 */
	public void updateCounts(String path, int messageCount, int unreadCount) {
		for (FolderItem item : folderItems) {
			// Only the first row with that path is updated. An unknown path changes nothing.
			if (item.folder.path().equals(path)) {
				item.setCounts(messageCount, unreadCount);
				break;
			}
		}
	}

	private final class FolderItem extends JPanel {
		private final MailFolder2 folder;
		private final JLabel nameLabel;
		private final JLabel countLabel;

		FolderItem(MailFolder2 folder) {
			this.folder = folder;
			setLayout(new BorderLayout());
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 10));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// The height cap stops BoxLayout from stretching rows to fill the list.
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));

			nameLabel = new PlainLabel(folder.label());
			nameLabel.setForeground(selectedFolder.equals(folder.path())
					? (t.dark ? t.caret : t.text) : t.text);
			nameLabel.setFont(folder.unread() > 0 ? BOLD : PLAIN);
			add(nameLabel, BorderLayout.CENTER);

			String badge = folder.badgeText();
			countLabel = new JLabel(badge);
			countLabel.setForeground(t.textMuted);
			countLabel.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 10));
			countLabel.setHorizontalAlignment(JLabel.RIGHT);
			// A blank badge is hidden so it reserves no width at the row's end.
			countLabel.setVisible(!badge.isBlank());
			add(countLabel, BorderLayout.EAST);
			setBackground(selectedFolder.equals(folder.path()) ? t.separator : t.background);

			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					selectedFolder = folder.path();
					refreshStyle();
					if (selectionListener != null) selectionListener.onFolderSelected(folder.path());
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					// Hover colouring skips the selected row, so leaving it does not erase the
					// selection highlight.
					if (!selectedFolder.equals(folder.path())) setBackground(t.separator);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					if (!selectedFolder.equals(folder.path())) setBackground(t.background);
				}
			});
		}

		void refreshStyle() {
			boolean active = selectedFolder.equals(folder.path());
			setBackground(active ? t.separator : t.background);
			nameLabel.setForeground(active ? (t.dark ? t.caret : t.text) : t.text);
		}

		void setCounts(int messageCount, int unreadCount) {
			// Unread 3 of 40 shows "3". Unread 0 of 40 shows "40". Both zero hides the badge.
			String badge = unreadCount > 0 ? String.valueOf(unreadCount)
					: messageCount > 0 ? String.valueOf(messageCount) : "";
			countLabel.setText(badge);
			countLabel.setVisible(!badge.isBlank());
			// Here the name is bold only while there are unread messages.
			nameLabel.setFont(unreadCount > 0 ? BOLD : PLAIN);
		}
	}
}
