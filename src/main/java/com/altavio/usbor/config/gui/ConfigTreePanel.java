/*
 * Shows a USBOR configuration as a single-selection tree on the west and a card-switched detail
 * editor on the east, and keeps the tree order and the config data order in step. The root's first
 * child is the holder for parent servos. Pod nodes follow it, and each pod node holds part nodes;
 * clear() restores this shape. Selecting a node loads its config object into one of the static
 * detail panels and shows the card keyed by that panel's class name. The create methods insert a
 * node and select it, the move methods shift a node in both the tree and the config model, and the
 * alert methods flag name or port conflicts across the whole tree.
 */
package com.altavio.usbor.config.gui;

import com.altavio.usbor.config.CfgAbstractServo;
import com.altavio.usbor.config.CfgAdc;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.CfgDigout;
import com.altavio.usbor.config.CfgJumpServo;
import com.altavio.usbor.config.CfgPart;
import com.altavio.usbor.config.CfgPod;
import com.altavio.usbor.config.CfgQuadrature;
import com.altavio.usbor.config.CfgVtServo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ConfigTreePanel extends JPanel {
    JPanel pnlTree = new JPanel();
    /**
     * Detail panels are static, so one instance of each is shared by every ConfigTreePanel and by
     * the node classes, which read them here to bind their card key. Each panel holds whichever
     * config object was loaded into it last.
     */
    static UsborPanel pnlUsbor = new UsborPanel();
    static ParentHolderPanel pnlParentHolder = new ParentHolderPanel();
    static PodPanel pnlPod = new PodPanel();
    static ParentServoPanel pnlParentServo = new ParentServoPanel();
    static JumpServoPanel pnlJumpServo = new JumpServoPanel();
    static VtServoPanel pnlVtServo = new VtServoPanel();
    static DigoutPanel pnlDigout = new DigoutPanel();
    static AdcPanel pnlAdc = new AdcPanel();
    static QuadPanel pnlQuad = new QuadPanel();
    JScrollPane scrollPane = new JScrollPane();
    JTree tree = new JTree();
    /**
     * Root of the model. initConfig and clear put parentsNode as its first child, and moveNodeUp
     * refuses to move anything ahead of it.
     */
    UsborNode rootNode;
    RbxNode parentsNode;
    DefaultTreeModel treeModel;
    JPanel pnlDetail = new JPanel();
    JPanel pnlEmptyDetail = new JPanel();
    /**
     * Drives pnlDetail. Its card names are EMPTY_DETAIL_KEY and the detail panels' class names. A
     * key with no matching card leaves the current card showing.
     */
    CardLayout cardLayout = new CardLayout();

    static final String EMPTY_DETAIL_KEY = "EmptyDetailPanel";


    /**
     * Setup exceptions are printed, not rethrown, so the panel is still constructed.
     */
    public ConfigTreePanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addRbxNode(RbxNode parent, RbxNode newNode) {
        addRbxNode(parent, newNode, -1);
    }


    /**
     * Inserts newNode under parentNode and clamps a negative or too-large index to the end: index
     * -1 with three children inserts at 3. It then hands the node the tree and model, renumbers a
     * part's display index and reports the parent's structure change. Last, it selects the node so
     * that the selection listener shows its detail card.
     */
    private void addRbxNode(RbxNode parentNode, RbxNode newNode, int index) {
        Component detail = (Component) newNode.getDetailPanel();
        if (index < 0 || index > parentNode.getChildCount())
            index = parentNode.getChildCount();
        parentNode.insert(newNode, index);
        newNode.setTreeModel(tree, treeModel);
        if (newNode instanceof PartNode)
            ((PartNode)newNode).updateDisplayIndex();
        treeModel.nodeStructureChanged(parentNode);
        selectAndDisplay(newNode);
    }


    /**
     * Walks the subtree depth first and sets or clears the port or name flag on every node, so
     * flags left by an earlier call are cleared for nodes no longer listed. A node conflicts only
     * when its config object is the same reference as an entry of confObjs. Nodes with a null
     * config object are cleared.
     */
    void alertConflicts(RbxNode node, Object confObjs[], boolean forPort) {
        boolean conflict = false;
        Object cfgObj = node.getConfigObject();
        if (cfgObj != null) {
            for (int ii=0; ii<confObjs.length; ii++) {
                if (confObjs[ii] == cfgObj) {
                    conflict = true;
                    break;
                }
            }
        }
        if (forPort)
            node.setPortConflict(conflict);
        else
            node.setNameConflict(conflict);
        for (int ii=0; ii<node.getChildCount(); ii++) {
            alertConflicts((RbxNode) node.getChildAt(ii), confObjs, forPort);
        }
    }


    /**
     * Starts from the root, so the parent-servo holder and its children are covered too.
     */
    void alertNameConflicts(Object nameProb[]) {
        alertConflicts(rootNode, nameProb, false);
    }

    
    void alertPortConflicts(Object portProb[]) {
        alertConflicts(rootNode, portProb, true);
    }


    /**
     * Empties every pod and parent servo but keeps parentsNode as the root's only child. It also
     * drops the config objects held by the shared pod and part panels, so they stop showing
     * removed data.
     */
    public void clear() {
        parentsNode.removeAllChildren();
        rootNode.removeAllChildren();
        rootNode.add(parentsNode);
        pnlPod.setConfigObject(null);
        pnlParentServo.setConfigObject(null);
        pnlJumpServo.setConfigObject(null);
        pnlVtServo.setConfigObject(null);
        pnlDigout.setConfigObject(null);
        pnlAdc.setConfigObject(null);
        pnlQuad.setConfigObject(null);
        treeModel.nodeStructureChanged(rootNode);
    }


    RbxNode createAbstractServoNode(CfgAbstractServo absServo) {
        RbxNode absNode = new ParentServoNode(absServo);
        addRbxNode(parentsNode, absNode);
        return absNode;
    }


    RbxNode createPartNode(CfgPart part) {
        return createPartNode(part, null);
    }


    RbxNode createPartNode(CfgPart part, PodNode podNode) {
        return createPartNode(part, podNode, -1);
    }


    /**
     * Builds the node subclass that matches the part's runtime type and inserts it at index under
     * podNode; a negative index appends. With no podNode given, the pod node is found by identity
     * with part.getPod(). If no pod node is found, it throws IllegalStateException, and an
     * unsupported part type raises IllegalArgumentException.
     */
    RbxNode createPartNode(CfgPart part, PodNode podNode, int index) {
        RbxNode partNode;

        if (podNode == null) {
            podNode = getPodNode(part.getPod());
            if (podNode == null)
                throw new IllegalStateException("Cannot create part node without pod nodes");
        }
        if (part instanceof CfgVtServo) {
            partNode = new VtServoNode((CfgVtServo) part);
        } else if (part instanceof CfgJumpServo) {
            partNode = new JumpServoNode((CfgJumpServo) part);
        } else if (part instanceof CfgDigout) {
            partNode = new DigoutNode((CfgDigout) part);
        } else if (part instanceof CfgAdc) {
            partNode = new AdcNode((CfgAdc) part);
        } else if (part instanceof CfgQuadrature) {
            partNode = new QuadNode((CfgQuadrature) part);
        } else {
            throw new IllegalArgumentException("Invalid part type: " + part.toString());
        }
        addRbxNode(podNode, partNode, index);
        return partNode;
    }


    /**
     * Pods are appended after parentsNode and any existing pods.
     */
    PodNode createPodNode(CfgPod pod) {
        PodNode podNode = new PodNode(pod);
        addRbxNode(rootNode, podNode);
        return podNode;
    }


    /**
     * With no pods, the last child is parentsNode, so this returns null.
     */
    PodNode getLastPodNode() {
        RbxNode node = (RbxNode) rootNode.getLastChild();
        if (node instanceof PodNode)
            return (PodNode) node;
        return null;
    }


    /**
     * Matches by reference, not equals, and returns null when no pod node wraps that pod.
     */
    PodNode getPodNode(CfgPod pod) {
        for (int ii=0; ii<rootNode.getChildCount(); ii++) {
            TreeNode child = rootNode.getChildAt(ii);
            if (child instanceof PodNode && ((PodNode) child).getPod() == pod)
                return (PodNode) child;
        }
        return null;
    }


    /**
     * Null when nothing is selected.
     */
    public RbxNode getSelectedNode() {
        return (RbxNode) tree.getLastSelectedPathComponent();
    }


    /**
     * Picks the pod that a new part should go into: the selected pod, the pod owning a selected
     * part, or else the last pod. Returns null when there are no pods.
     */
    PodNode getSelectedPodNode() {
        RbxNode node = getSelectedNode();
        if (node instanceof PartNode)
            node = (RbxNode) node.getParent();
        if (!(node instanceof PodNode))
            node = getLastPodNode();
        return node instanceof PodNode ? (PodNode) node : null;
    }


    /**
     * Loads the node's config object into its shared detail panel before showing that card,
     * because one panel instance serves every node of its kind. A cleared selection shows the
     * empty card.
     */
    public void handleTreeSelectionChanged() {
        String key;
        RbxNode node = (RbxNode) tree.getLastSelectedPathComponent();
        if (node == null) {
            key = EMPTY_DETAIL_KEY;
        } else {
            Object cfgObj = node.getConfigObject();
            node.getDetailPanel().setConfigObject(cfgObj);
            key = node.getDetailPanelKey();
            node.refreshDetail();
        }
        cardLayout.show(pnlDetail, key);
    }

    /**
     * Single selection mode makes getLastSelectedPathComponent the whole selection, which the
     * selection and move methods rely on.
     */
    private void initConfig() {
        parentsNode = new AbstractHolderNode();
        rootNode = new UsborNode(null);
        rootNode.add(parentsNode);
        treeModel = new DefaultTreeModel(rootNode);
        tree.setModel(treeModel);
        tree.setCellRenderer(new RbxRenderer());
        tree.setEditable(false);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        rootNode.setTreeModel(tree, treeModel);
    }

    private void initDefaults() {
    }

    private void initHooks() {
        tree.addTreeSelectionListener(
        new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                handleTreeSelectionChanged();
            }
        });
    }

    /**
     * Registers each shared detail panel as a card keyed by its class name, the same key the node
     * classes pass to setDetailPanel.
     */
    private void initLayout() {
        scrollPane.getViewport().add(tree, null);
        scrollPane.setPreferredSize(new Dimension(250, 100));
        pnlTree.setLayout(new BorderLayout());
        pnlTree.add(scrollPane, BorderLayout.CENTER);

        pnlDetail.setPreferredSize(new Dimension(275, 400));
        pnlDetail.setLayout(cardLayout);
        pnlDetail.add(pnlEmptyDetail, EMPTY_DETAIL_KEY);
        pnlDetail.add(pnlUsbor, pnlUsbor.getClass().getName());
        pnlDetail.add(pnlParentHolder, pnlParentHolder.getClass().getName());
        pnlDetail.add(pnlPod, pnlPod.getClass().getName());
        pnlDetail.add(pnlParentServo, pnlParentServo.getClass().getName());
        pnlDetail.add(pnlJumpServo, pnlJumpServo.getClass().getName());
        pnlDetail.add(pnlVtServo, pnlVtServo.getClass().getName());
        pnlDetail.add(pnlDigout, pnlDigout.getClass().getName());
        pnlDetail.add(pnlAdc, pnlAdc.getClass().getName());
        pnlDetail.add(pnlQuad, pnlQuad.getClass().getName());

        setLayout(new BorderLayout());
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlTree, pnlDetail);
        sp.setResizeWeight(0.5);
        // Tree on the west and detail cards on the east of this panel's BorderLayout.
        add(pnlTree, BorderLayout.WEST);
        add(pnlDetail, BorderLayout.EAST);
    }

    /**
     * Cards are registered before the selection hook is attached, because the listener switches
     * cards in pnlDetail.
     */
    private void jbInit() throws Exception {
        initConfig();
        initLayout();
        initHooks();
        initDefaults();
    }


    /** Move a tree object, part or pod, down one position in the ordering.
      * Also reorders the data object so that its order in the config list
      * agrees with its position in the tree.
      */
    void moveNodeDown() {
        int newChildNodeNdx;

        RbxNode node = getSelectedNode();
        if (node == null)
            return;
        RbxNode oldParentNode = (RbxNode) node.getParent();
        if (oldParentNode == null)
            return;

        // Past the last child, the node moves to index 0 of its parent's next sibling. With no
        // next sibling, it stays put.
        newChildNodeNdx = oldParentNode.getIndex(node) + 1;
        RbxNode newParentNode;
        if (newChildNodeNdx >= oldParentNode.getChildCount()) {
            newParentNode = (RbxNode) oldParentNode.getNextSibling();
            if (newParentNode == null)
                return;
            newChildNodeNdx = 0;
        } else {
            newParentNode = oldParentNode;
        }
        // Only parts and pods are moved. Other nodes, such as parent servos, are left as they are.
        if (node instanceof PartNode) {
            // Read before removal: this is the part being stepped over, or null when the part
            // leaves its pod.
            PartNode sibling = (PartNode) node.getNextSibling();

            oldParentNode.remove(node);
            newParentNode.insert(node, newChildNodeNdx);
            treeModel.nodeStructureChanged(oldParentNode);
            treeModel.nodeStructureChanged(newParentNode);
            ((PartNode)node).updateDisplayIndex();

            CfgPod oldPod = ((PodNode) oldParentNode).getPod();
            CfgPod newPod = ((PodNode) newParentNode).getPod();
            CfgPart part = (CfgPart) node.getConfigObject();
            // The config index comes from the part's id. Stepping over a sibling of the same kind
            // (servo, digout or sensor) re-adds the part at getId(), and stepping over another
            // kind re-adds it at getId() - 1, so a part with id 3 lands at 3 or 2. A part entering
            // the next pod goes to index 0.
            int newPartNdx;
            if (sibling == null) {
                newPartNdx = 0;
            } else {
                // The stepped-over sibling changed position as well, so its display index is
                // recomputed.
                sibling.updateDisplayIndex();
                if ((sibling instanceof ServoNode && node instanceof ServoNode) ||
                    (sibling instanceof DigoutNode && node instanceof DigoutNode) ||
                    (sibling instanceof SensorNode && node instanceof SensorNode)) {
                    newPartNdx = part.getId();
                } else {
                    newPartNdx = part.getId() - 1;
                }
            }
            oldPod.remove(part);
            newPod.add(part, newPartNdx);
            selectAndDisplay(node);
        } else if (node instanceof PodNode) {
            oldParentNode.remove(node);
            newParentNode.insert(node, newChildNodeNdx);
            treeModel.nodeStructureChanged(oldParentNode);
            treeModel.nodeStructureChanged(newParentNode);
            
            CfgPod pod = (CfgPod) node.getConfigObject();
            CfgConfig config = pod.getConfig();
            // A pod with id 2 is removed and re-added at index 2 of the config's pod list.
            int newPodNdx = pod.getId();
            config.removePod(pod);
            config.addPod(pod, newPodNdx);
            oldParentNode.refreshDetail();
            newParentNode.refreshDetail();
            node.refreshDetail();
            selectAndDisplay(node);
        }
    }


    /** Move a tree object, part or pod, up one position in the ordering.
      * Also reorders the data object so that its order in the config list
      * agrees with its position in the tree.
      */
    void moveNodeUp() {
        int newChildNodeNdx;
        RbxNode newParentNode;

        RbxNode node = getSelectedNode();
        if (node == null)
            return;
        RbxNode oldParentNode = (RbxNode) node.getParent();
        if (oldParentNode == null)
            return;

        // Before the first child, the node moves to the end of its parent's previous sibling. A
        // missing previous sibling, or parentsNode, stops the move, so parts never enter the
        // parent-servo holder.
        newChildNodeNdx = oldParentNode.getIndex(node) - 1;
        if (newChildNodeNdx < 0) {
            newParentNode = (RbxNode) oldParentNode.getPreviousSibling();
            if (newParentNode == null || newParentNode == parentsNode)
                return;
            newChildNodeNdx = newParentNode.getChildCount();
        } else {
            newParentNode = oldParentNode;
        }
        if (node instanceof PartNode) {
            // Read before removal: this is the part being stepped over, or null when the part is
            // first in its pod and moves to the previous pod.
            PartNode sibling = (PartNode) node.getPreviousSibling();

            oldParentNode.remove(node);
            newParentNode.insert(node, newChildNodeNdx);
            treeModel.nodeStructureChanged(oldParentNode);
            treeModel.nodeStructureChanged(newParentNode);
            ((PartNode)node).updateDisplayIndex();

            CfgPod oldPod = ((PodNode) oldParentNode).getPod();
            CfgPod newPod = ((PodNode) newParentNode).getPod();
            CfgPart part = (CfgPart) node.getConfigObject();
            // A part crossing into the previous pod uses index -1. Otherwise a part with id 4 is
            // re-added at 2 when stepping over a same-kind sibling, and at 3 when stepping over
            // another kind.
            int newPartNdx;
            if (sibling == null) {
                newPartNdx = -1;
            } else {
                sibling.updateDisplayIndex();
                if ((sibling instanceof ServoNode && node instanceof ServoNode) ||
                    (sibling instanceof DigoutNode && node instanceof DigoutNode) ||
                    (sibling instanceof SensorNode && node instanceof SensorNode)) {
                    newPartNdx = part.getId() - 2;
                } else {
                    newPartNdx = part.getId() - 1;
                }
            }
            oldPod.remove(part);
            newPod.add(part, newPartNdx);
            oldParentNode.refreshDetail();
            newParentNode.refreshDetail();
            node.refreshDetail();
            selectAndDisplay(node);
        } else if (node instanceof PodNode) {
            // Pods must stay after parentsNode, so the first pod does not move up.
            if (node.getPreviousSibling() == parentsNode)
                return;
            oldParentNode.remove(node);
            newParentNode.insert(node, newChildNodeNdx);
            treeModel.nodeStructureChanged(oldParentNode);
            treeModel.nodeStructureChanged(newParentNode);
            
            CfgPod pod = (CfgPod) node.getConfigObject();
            CfgConfig config = pod.getConfig();
            // A pod with id 3 is re-added at index 1 of the config's pod list.
            int newPodNdx = pod.getId() - 2;
            config.removePod(pod);
            config.addPod(pod, newPodNdx);
            oldParentNode.refreshDetail();
            newParentNode.refreshDetail();
            node.refreshDetail();
            selectAndDisplay(node);
        }
    }


    void refreshNodes() {
        rootNode.refreshDetail();
    }


    void removeCurrentNode() {
        RbxNode currNode = getSelectedNode();
        if (currNode != null)
            removeRbxNode(currNode);
    }


    void removeNode(RbxNode node) {
        removeRbxNode(node);
    }


    /**
     * Detaches the node, then detaches its children one by one, always taking index 0 because the
     * list shrinks. Finally it selects the node now at the old index, else the one before it, else
     * the parent. Removing the last of three children selects the new last child at index 1. The
     * child removals set selections inside the detached subtree, but the outer call sets its
     * selection afterwards, so that selection is the one that remains.
     */
    private void removeRbxNode(RbxNode node) {
        boolean selected = node == getSelectedNode();
        TreeNode parent = node.getParent();
        int oldNdx = parent.getIndex(node);
        node.removeFromParent();
        treeModel.nodeStructureChanged(parent);

        while (node.getChildCount() > 0)
            removeRbxNode((RbxNode)node.getChildAt(0));

        TreeNode newSelNode;
        if (oldNdx < parent.getChildCount())
            newSelNode = parent.getChildAt(oldNdx);
        else if (oldNdx > 0 && oldNdx-1 < parent.getChildCount())
            newSelNode = parent.getChildAt(oldNdx-1);
        else
            newSelNode = parent;
        TreePath treePath = new TreePath(((RbxNode)newSelNode).getPath());
        tree.setSelectionPath(treePath);
    }


    /**
     * Expands and scrolls first so the selected node is visible. A changed selection then fires
     * handleTreeSelectionChanged.
     */
    private void selectAndDisplay(RbxNode node) {
        TreePath treePath = new TreePath(node.getPath());
        tree.expandPath(treePath);
        tree.scrollPathToVisible(treePath);
        tree.setSelectionPath(treePath);
    }


    public void setConfig(CfgConfig config) {
        rootNode.setConfig(config);
    }


    private void validateNodeAppearance(RbxNode node) {
    }

}
