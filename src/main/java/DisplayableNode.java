/*
 * Adapts the ontology graph to Swing's TreeModel. A node's children are its targets along the one
 * property named by the predefined.specialize setting, which the constructor resolves into the
 * properties set. Every call queries getTargets afresh, and no change events are ever sent, since
 * listener registration is ignored.
 */
import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DisplayableNode implements TreeModel {

  private static Log log = LogFactory.getLog(Essai.class);

  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

  // / root of ontology
  private Resource root;

  private Set properties = new HashSet();

  public DisplayableNode(Resource res) {
    Configuration config = AllontoFactory.getConfig().getConfiguration();
    root = res;
    System.err.println("specialize==="
        + config.getString("predefined.specialize"));
    try {
      // If resolution fails, the error is printed and properties stays empty.
      properties.add(resourceFactory.getResource(config.getString("predefined.specialize")));
    } catch (AllontoException ae) {
      ae.printStackTrace();
    }
  }

  public Object getChild(Object node, int index) {
    // The set is copied into a list so it can be indexed; getChild and getIndexOfChild agree on
    // positions only while getTargets returns the same targets in the same order on each call.
    List childs = new ArrayList(((Resource) node).getTargets(properties));
    return childs.get(index);
  }

  public int getChildCount(Object node) {
    // A null set counts as zero children.
    Set childs = ((Resource) node).getTargets(properties);
    if (childs == null)
      return 0;
    else
      return childs.size();
  }

  public int getIndexOfChild(Object node, Object child) {
    List childs = new ArrayList(((Resource) node).getTargets(properties));
    return childs.indexOf(child);
  }

  public Object getRoot() {
    return root;
  }

  /**
   * A node is a leaf when getTargets returns null or an empty set.
   */
  public boolean isLeaf(Object node) {
    Set childs = ((Resource) node).getTargets(properties);
    if (childs == null || childs.isEmpty())
      return true;
    else
      return false;
  }

  public void addTreeModelListener(TreeModelListener l) {
  }

  public void removeTreeModelListener(TreeModelListener l) {
  }

  public void valueForPathChanged(TreePath path, Object newValue) {

  }
}
