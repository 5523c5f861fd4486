/*
 * Opens a Swing window showing a JTree whose model is a DisplayableNode. The tree is rooted at the
 * resource with a fixed acc URI, which the constructor fetches through a Hibernate query. Each row
 * is drawn by MyTreeRenderer as a label with the resource name, and closing the window ends the
 * process with status 0.
 */
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.commons.configuration.Configuration;

public class DisplayTree extends JFrame {

  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

  public DisplayTree() {
    initComponents();
    Configuration config = AllontoFactory.getConfig().getConfiguration();

    System.err.println("key1=" + config.getProperty("predefined.instanceof"));
    try {

      HibernateUtil.createDefaultSession();
      Session sess = HibernateUtil.currentSession();
      Query q = sess.createQuery("select res from Resource res where res.acc = :name");
      q.setString("name", "http://www.geneontology.org/owl#GO_0005575");
      Iterator it = q.iterate();
      // If the query finds nothing, next() throws NoSuchElementException, which is caught below,
      // and the window opens without a tree.
      Resource root = (Resource) it.next();
      DisplayableNode model = new DisplayableNode(root);

      JTree tree = new JTree(model);
      tree.setCellRenderer(new MyTreeRenderer(this));
      getContentPane().add(new JScrollPane(tree));

      // Packs again so the window is sized to the scroll pane, which is added after the first pack
      // in initComponents.
      pack();
    } catch (HibernateException he) {
      he.printStackTrace();
    } catch (NoSuchElementException nse) {
      System.err.println("no resource http://www.geneontology.org/owl#GO_0005575 in the store");
    }

  }

  private void initComponents() {// GEN-BEGIN:initComponents
    // Add a window listner for close button
    addWindowListener(new WindowAdapter() {

      public void windowClosing(WindowEvent evt) {
        exitForm(evt);
      }
    });

    pack();
  }// GEN-END:initComponents

  final void exitForm(WindowEvent evt) {// GEN-FIRST:event_exitForm
    System.exit(0);
  }// GEN-LAST:event_exitForm

  public static void main(String args[]) {
    new DisplayTree().setVisible(true);
  }

  private static class MyTreeRenderer extends DefaultTreeCellRenderer {

    final DisplayTree owner;

    MyTreeRenderer(DisplayTree tree) {
      this.owner = tree;
    }

    public Component getTreeCellRendererComponent(JTree tree,
        Object value, boolean sel, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {
      // Builds a new label for each row and ignores the selection, expansion and focus arguments,
      // so every row looks alike; value must be a Resource or the cast fails.
      JLabel label = new JLabel(((Resource) value).getName());

      return label;
    }
  }

}
