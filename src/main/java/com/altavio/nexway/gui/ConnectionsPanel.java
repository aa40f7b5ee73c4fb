/*
 * Shows a nexway's nexus connections as a tree, with usbor devices and cams under each connection
 * and pods under each usbor, and a card-layout detail panel below that shows the selected node's
 * panel. A 1 s Swing timer calls validateNodes, which walks the tree from the root. At each level
 * it rebuilds children only when the model's modification counter differs from the stored one,
 * then refreshes every node's detail panel. Nodes and their detail panels are added and removed
 * together, keyed by each node's detail panel key, so selecting a node can show its card.
 */
package com.altavio.nexway.gui;

import com.altavio.nexway.Cam;
import com.altavio.nexway.NexusConnection;
import com.altavio.nexway.Nexway;
import com.altavio.nexway.Pod;
import com.altavio.nexway.Usbor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ConnectionsPanel extends javax.swing.JPanel
{
    /**
     * Card key of the blank detail panel shown while nothing is selected.
     */
    static final String EMPTY_DETAIL_KEY = "EmptyDetailPanel";

    RbxNode rootNode;

    DefaultTreeModel treeModel;

    JPanel pnlDetail = new JPanel();

    JPanel pnlEmptyDetail = new JPanel();

    JPanel pnlTree = new JPanel();

    JScrollPane scrollPane = new JScrollPane();

    JTree tree = new JTree();

    CardLayout cardLayout = new CardLayout();

    public ConnectionsPanel (Nexway theNexway)
    {
        super();

        try
        {
            // If setup throws, the stack trace is printed and construction goes on; the timer may
            // already be running, but root validation returns early until nexway is set below.
            jbInit();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        nexway = theNexway;
    }

    public ConnectionsPanel ()
    {
        // With no nexway, validateRootNode returns at once and the tree stays empty.
        this(null);
    }

    private void addRbxNode (RbxNode parent, RbxNode newNode)
    {
        // The detail panel is registered under the node's key before the node joins the tree, so a
        // selection can always find its card; nodeStructureChanged makes the tree show the new
        // child.
        pnlDetail.add(newNode.getDetailPanel(), newNode.getDetailPanelKey());
        parent.add(newNode);
        treeModel.nodeStructureChanged(parent);
    }

    public RbxNode getSelectedNode ()
    {
        return (RbxNode)tree.getLastSelectedPathComponent();
    }

    public void handleTreeSelectionChanged ()
    {
        // Single selection mode means the last selected component is the only selected node.
        RbxNode node = (RbxNode)tree.getLastSelectedPathComponent();
        String key;

        if (node == null)
            key = EMPTY_DETAIL_KEY;
        else
            key = node.getDetailPanelKey();
        // CardLayout.show does nothing for a key with no registered card, so the previous card
        // stays visible.
        cardLayout.show(pnlDetail, key);
    }

    private void jbInit () throws Exception
    {
        scrollPane.getViewport().add(tree, null);
        pnlTree.setLayout(new BorderLayout());
        pnlTree.add(scrollPane, BorderLayout.CENTER);

        rootNode = new RbxNode("Nexi");
        treeModel = new DefaultTreeModel(rootNode);
        tree.setModel(treeModel);
        tree.setCellRenderer(new RbxRenderer());
        tree.setEditable(false);
        // The root is hidden and root handles are shown so each connection node can be expanded as
        // a top-level entry.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        pnlDetail.setLayout(cardLayout);
        pnlDetail.add(pnlEmptyDetail, EMPTY_DETAIL_KEY);

        setLayout(new BorderLayout());
        add(pnlTree, BorderLayout.CENTER);
        add(pnlDetail, BorderLayout.SOUTH);

        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged (TreeSelectionEvent e)
            {
                handleTreeSelectionChanged();
            }
        });

        ActionListener timerHandler = new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
                validateNodes();
            }
        };
        // Fires on the Swing event thread every 1000 ms and is never stopped here, so validation
        // runs for the panel's lifetime.
        Timer t = new Timer(1000, timerHandler);
        t.setCoalesce(true);
        t.start();
    }

    private void removeRbxNode (RbxNode node)
    {
        // The parent is read before detaching so it can be notified; descendants are then removed
        // one by one, always at index 0, so every detail panel in the branch leaves the card
        // panel.
        TreeNode parent = node.getParent();
        node.removeFromParent();
        pnlDetail.remove(node.getDetailPanel());
        treeModel.nodeStructureChanged(parent);
        while (node.getChildCount() > 0)
            removeRbxNode((RbxNode)node.getChildAt(0));
    }

    private void validateCamNode (CamNode node)
    {
    }

    private void validateNexusNode (NexusNode node)
    {
        // Colour is checked on every tick, independent of the modification counters.
        validateNexusNodeAppearance(node);
        NexusConnection nexus = node.getNexus();
        // The child lists are rebuilt only when the connection's usbor counter differs from the
        // value stored on the node.
        int newMod = nexus.getUsborListMod();
        if (newMod != node.usborListMod)
        {
            node.usborListMod = newMod;
            Usbor[] usborList = nexus.getUsbors();
            //  First, see if any of our usbor devices are no longer in the list.
            for (int ii = 0; ii < node.getChildCount();)
            {
                // ii advances only past kept children, because a removal shifts later children
                // down: for children [A, B] with A gone, A is removed and B is checked next at
                // index 0.
                RbxNode devNode = (RbxNode)node.getChildAt(ii);
                if (devNode instanceof UsborNode)
                {
                    UsborNode usborNode = (UsborNode)devNode;
                    int jj;
                    for (jj = 0; jj < usborList.length; jj++)
                        if (usborNode.getUsbor() == usborList[jj])
                            break;
                    // jj equal to the list length means no usbor in the new list is this node's
                    // usbor by reference.
                    if (jj == usborList.length)
                        removeRbxNode(usborNode);
                    else
                        ii++;
                }
                else
                    ii++;
            }
            //  Now see if there are any new devices.
            for (int usborNdx = 0; usborNdx < usborList.length; usborNdx++)
            {
                int jj;
                // Searches only UsborNode children by reference; cam nodes under the same
                // connection are skipped.
                for (jj = 0; jj < node.getChildCount(); jj++)
                {
                    RbxNode devNode = (RbxNode)node.getChildAt(jj);
                    if (devNode instanceof UsborNode)
                    {
                        UsborNode usborNode = (UsborNode)devNode;
                        if (usborList[usborNdx] == usborNode.getUsbor())
                            break;
                    }
                }
                // A full scan with no match means this usbor has no node yet.
                if (jj == node.getChildCount())
                {
                    //  We didn't find this usbor device. Add a new node.
                    addRbxNode(node, new UsborNode(usborList[usborNdx]));
                }
            }
        }
        ////////////////////////////////////////////////////////////////
        //  Repeat above for the cam list.
        ////////////////////////////////////////////////////////////////
        newMod = nexus.getCamListMod();
        // The cam list uses the same two passes as the usbor list: remove CamNodes whose cam is
        // gone, then add nodes for cams without one.
        if (newMod != node.camListMod)
        {
            node.camListMod = newMod;
            Cam[] camList = nexus.getCams();
            //  First, see if any of our cams are no longer in the list.
            for (int ii = 0; ii < node.getChildCount();)
            {
                RbxNode devNode = (RbxNode)node.getChildAt(ii);
                if (devNode instanceof CamNode)
                {
                    CamNode camNode = (CamNode)devNode;
                    int jj;
                    for (jj = 0; jj < camList.length; jj++)
                        if (camNode.getCam() == camList[jj])
                            break;
                    if (jj == camList.length)
                        removeRbxNode(camNode);
                    else
                        ii++;
                }
                else
                    ii++;
            }
            //  Now see if there are any new devices.
            for (int camNdx = 0; camNdx < camList.length; camNdx++)
            {
                int jj;
                for (jj = 0; jj < node.getChildCount(); jj++)
                {
                    RbxNode devNode = (RbxNode)node.getChildAt(jj);
                    if (devNode instanceof CamNode)
                    {
                        CamNode camNode = (CamNode)devNode;
                        if (camList[camNdx] == camNode.getCam())
                            break;
                    }
                }
                if (jj == node.getChildCount())
                {
                    //  We didn't find this cam. Add a new node.
                    addRbxNode(node, new CamNode(camList[camNdx]));
                }
            }
        }
    }

    private void validateNexusNodeAppearance (NexusNode node)
    {
        NexusConnection nexus = node.getNexus();

        // null stands for the default colour of a connected node and red for a disconnected one;
        // the reference comparison works because only these two values are ever set.
        Color targetColor = null;
        if (! nexus.isConnected())
            targetColor = Color.RED;
        //  Update the foreground if necessary.
        if (node.getForeground() != targetColor)
        {
            // nodeChanged makes the tree repaint the node with its new colour.
            treeModel.nodeChanged(node);
            node.setForeground(targetColor);
        }
    }

    /**
     * Starts at node, and walks the entire subtree, validating everything
     * in the branch.
     */
    private void validateNode (RbxNode node)
    {
        //  Figure out the type of node we have.
        if (node == rootNode)
            validateRootNode(node);
        else if (node instanceof NexusNode)
            validateNexusNode((NexusNode)node);
        else if (node instanceof CamNode)
            validateCamNode((CamNode)node);
        else if (node instanceof UsborNode)
            validateUsborNode((UsborNode)node);
        else if (node instanceof PodNode)
            validatePodNode((PodNode)node);
        else
            throw new RuntimeException("Unknown node type in tree");

        //  Now refresh the node's detail panel, and validate all of its children.
        RbxDetailPanel detail = node.getDetailPanel();
        // Every node's detail panel is refreshed on each tick, selected or not.
        if (detail != null)
            detail.refresh();
        // Children are validated after their parent, and getChildCount is re-read each pass, so
        // children added in this tick are validated in the same walk.
        for (int ii = 0; ii < node.getChildCount(); ii++)
            validateNode((RbxNode)node.getChildAt(ii));
    }

    void validateNodes ()
    {
        validateNode(rootNode);
    }

    private void validatePodNode (PodNode node)
    {
    }

    private void validateRootNode (RbxNode node)
    {
        if (nexway == null)
            return;
        //  Compare the nexus connection modification count with the saved
        //  one. If they are different, then there's a new list of connections.
        int newMod = nexway.getNexusConnectionListMod();
        // Example: a stored count of 0 and a nexway count of 0 on the first tick means the tree is
        // not built until the nexway's count changes.
        if (newMod != nexusListMod)
        {
            nexusListMod = newMod;
            NexusConnection[] nexusList = nexway.getNexusConnections();
            //  First we'll compare the nexus list with our nodes.
            int ii = 0;
            while (ii < node.getChildCount())
            {
                // The cast holds because only NexusNodes are ever added to the root.
                NexusNode nexusNode = (NexusNode)node.getChildAt(ii);
                int jj;
                for (jj = 0; jj < nexusList.length; jj++)
                    if (nexusNode.getNexus() == nexusList[jj])
                        break;
                if (jj == nexusList.length)
                    removeRbxNode(nexusNode);
                else
                    ii += 1;
            }
            //   Then we'll look at the list and see if we need to add anything.
            for (int nexusNdx = 0; nexusNdx < nexusList.length; nexusNdx++)
            {
                int jj;
                for (jj = 0; jj < node.getChildCount(); jj++)
                {
                    NexusNode nexusNode = (NexusNode)node.getChildAt(jj);
                    if (nexusList[nexusNdx] == nexusNode.getNexus())
                        break;
                }
                if (jj == node.getChildCount())
                {
                    //  We didn't find this node. Add a new one.
                    addRbxNode(node, new NexusNode(nexusList[nexusNdx]));
                }
            }
            //  If we don't have a selection, and there is something in the
            //  tree to select, we'll pick the first child.
            if ((tree.isSelectionEmpty()) && (node.getChildCount() != 0))
            {
                // A first child is auto-selected only when the connection list changes and nothing
                // is selected, so a user's selection is never replaced.
                RbxNode firstChild = (RbxNode)node.getChildAt(0);
                TreePath treePath = new TreePath(firstChild.getPath());
                tree.setSelectionPath(treePath);
            }
        }
    }

    private void validateUsborNode (UsborNode node)
    {
        Usbor usbor = node.getUsbor();
        //  Pods are only rebuilt when the device count changes.
        if (node.getChildCount() != usbor.getPodCount())
        {
            while (node.getChildCount() > 0)
                removeRbxNode((RbxNode)node.getChildAt(0));
            Pod[] podList = usbor.getPods();
            for (int podNdx = 0; podNdx < podList.length; podNdx++)
                addRbxNode(node, new PodNode(podList[podNdx]));
        }
    }

    /**
     * Last nexway connection-list counter seen; it starts at 0.
     */
    private int nexusListMod = 0;

    /**
     * Nexway whose connections are shown; null leaves the tree empty.
     */
    private Nexway nexway = null;
}
