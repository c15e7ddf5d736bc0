package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton list of scene nodes drawn and updated in list order. Creations, additions, removals
 * and messages are queued and applied at the start of update, so node code running inside update
 * or draw can request changes without altering the list being iterated. The GL thread updates
 * and draws it while the UI thread counts and hit-tests its nodes, so its public methods are
 * synchronized.
 */
public class Scenegraph {
    /**
     * Kill switch for scenegraph logging
     */
    private final static boolean ENABLE_SCENEGRAPH_LOG = false;

    /**
     * Kill switch for scene node logging
     */
    public final static boolean ENABLE_SCENENODE_LOG = false;

    /**
     * Log tag for Scene Graph
     */
    private static final String LOG_TAG = "OffersScenegraph";

    /**
     * Instance for singleton object
     */
    private static Scenegraph ourInstance = null;

    /**
     * Array to store scene graph scene nodes
     */
    private ArrayList<SceneNode> nodes;

    /**
     * Queue for adding nodes to active queue
     */
    private ArrayList<SceneNode> addNodes;

    /**
     * Queue for removing nodes from active queue
     */
    private ArrayList<SceneNode> removeNodes;

    /**
     * Array to store scene graph nodes to create
     */
    private ArrayList<HashMap<String, Object>> createNodes;

    /**
     * Messages for scene graph to process
     */
    private ArrayList<HashMap<String, Object>> messages;

    /**
     * Returns the Scenegraph shared instance
     * @return Returns the shared instance
     */
    public static Scenegraph getInstance()
    {
        if(ourInstance == null) {
            ourInstance = new Scenegraph();
        }
        return ourInstance;
    }

    /**
     * Check if instance of Scenegraph is valid or not
     * @return  TRUE: Instance of Scenegraph exists. FALSE: no instance exists
     */
    public static boolean hasSharedInstance()
    {
        return ((ourInstance == null) ? false:true);
    }

    /**
     * Release the Scenegraph singleton instance
     */
    public static void releaseInstance() {
        // Call shutdown
        if(ourInstance != null) {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    /**
     * Create a new scene graph object
     */
    Scenegraph() {
        // Log scenegraph constructor
        OffersLog.d(LOG_TAG, "Constructor", ENABLE_SCENEGRAPH_LOG);

        // Create array to hold nodes
        nodes = new ArrayList<SceneNode>();

        // Create array to hold new nodes pending
        createNodes = new ArrayList<HashMap<String, Object>>();

        // Create array to hold new nodes to add to active list
        addNodes = new ArrayList<SceneNode>();

        // Create array to hold nodes to remove from active list
        removeNodes = new ArrayList<SceneNode>();

        // Create array to hold messages to send to nodes
        messages = new ArrayList<HashMap<String, Object>>();
    }

    /**
     * Add a node to the scene graph. Note - This will not add the node immediately, it will be queued and added between update cycles
     * @param node                      The node to add to the graph
     * @throws IllegalArgumentException Thrown if supplied node is invalid
     */
    public synchronized void addNode(SceneNode node) {
        // If node is invalid throw exception
        if(node == null) {
            throw new IllegalArgumentException("Trying to add invalid node to scenegraph");
        }

        // Add a node to the scene graph
        OffersLog.d(LOG_TAG, "addNode", ENABLE_SCENEGRAPH_LOG);

        // Only add node if it is valid
        if(node != null) {
            // Queue node for the active list (Will be added between update cycles)
            this.addNodes.add(node);
        }
    }

    /**
     * Creates a node of the given class, in the given position, asynchronously in the next update cycle.
     * If top is true the node is added on the top of currently existing nodes
     * @param className Name of class to create instance of
     * @param top       Should this new Scene Node be placed at the top or bottom
     * @param data      Initialisation data for new Scene Node
     */
    public synchronized void createNode(String className, Boolean top, HashMap<String, Object> data) {
        // A null context means the node is built with its no-argument constructor.
        createNode(className, top, data, null, null);
    }

    /**
     * Creates a node of the given class, in the given position, asynchronously in the next update cycle.
     * If top is true the node is added on the top of currently existing nodes
     * @param className Name of class to create instance of
     * @param top       Should this new Scene Node be placed at the top or bottom
     * @param data      Initialisation data for new Scene Node
     * @param context   Context to use when creating Scene Node
     */
    public synchronized void createNode(String className, Boolean top, HashMap<String, Object> data, Context context) {
        createNode(className, top, data, context, null);
    }

    /**
     * Creates a node of the given class, in the given position, asynchronously in the next update cycle.
     * If top is true the node is added on the top of currently existing nodes
     * @param className Name of class to create instance of
     * @param top       Should this new Scene Node be placed at the top or bottom
     * @param data      Initialisation data for new Scene Node
     * @param context   Context to use when creating Scene Node
     * @param delegate  Delegate object to receive updates about this Scene Node
     */
    public synchronized void createNode(String className, Boolean top, HashMap<String, Object> data, Context context, ScenegraphDelegate delegate) {
        OffersLog.d(LOG_TAG, "createNode", ENABLE_SCENEGRAPH_LOG);

        // Create a dictionary to pass data back to us in scene graph update phase
        HashMap<String, Object> dictionary = new HashMap<String, Object>(3);

        // "class" must be a fully qualified name for Class.forName. "top" is unboxed during
        // creation, so it must not be null.
        dictionary.put("class", className);
        dictionary.put("top", top);

        // Store data dictionary in dictionary if data exists
        if(data != null) {
            dictionary.put("data", data);
        }

        // Store context if it exists
        if(context != null) {
            dictionary.put("context", context);
        }

        // Store delegate if it exists
        if(delegate != null) {
            dictionary.put("delegate", delegate);
        }

        // Add the Dictionary to our array for storage until the next update cycle
        createNodes.add(dictionary);
    }

    /**
     * Draw the scene graph
     * @param projection    GLES2.0 projection matrix
     */
    public synchronized void drawWithProjectionMatrix(float[] projection) {
        // Draw nodes in the order in which they are in our nodes array
        for (SceneNode node : nodes) {
            // Earlier entries are drawn first, so later entries appear above them.
            node.draw(projection);
        }
    }

    /**
     * Query scene graph for node collision with supplied scene node
     * @param node  Scene node to query for collision on
     * @return      Scene node hit on scene graph or NULL.
     */
    public synchronized SceneNode nodeCollision(SceneNode node) {
        PointF point = node.position();              // Get scenenodes position
        float radius = node.radius();                // Get scenenodes radius

        for (SceneNode testNode : nodes) {
            // Check that collision is enabled for the test scenenode and that the test point is contained within the node
            if(testNode != node) {
                // The queried node is skipped by identity. The first colliding node in list order
                // is returned.
                if (testNode.collisionEnabled() && testNode.hitTest(point, radius)) {
                    return testNode;
                }
            }
        }

        // Return null if no node is colliding with this node
        return null;
    }

    /**
     * Query for number of nodes in the scene graph
     * @return Number of nodes in the scene graph
     */
    public synchronized Integer numberOfNodesInScene() {
        // Only active nodes are counted. Anything still queued for creation, addition or removal
        // is excluded.
        return nodes.size();
    }

    /**
     * Query for number of nodes in the scene graph of the specified class type
     * @param classType Class type to query for
     * @return          Number of nodes for the specific class type
     */
    public synchronized Integer numberOfNodesInSceneOfType(Class classType) {
        // Keep track of matching nodes
        Integer matches = 0;

        // Query each existing node
        for (SceneNode node : nodes) {
            // Only the exact class matches; subclasses are not counted. Pending additions are
            // included below, but pending creations are not.
            if(node.getClass() == classType) {
                matches++;
            }
        }

        // Query each node yet to be added
        for (SceneNode addNode : addNodes) {
            if(addNode.getClass() == classType) {
                matches++;
            }
        }

        return matches;
    }

    /**
     * Query for number of nodes waiting to be added to the scene graph
     * @return Number of nodes waiting to be added to the scene graph
     */
    public synchronized Integer numberOfNodesToBeAddedToScene() {
        return addNodes.size();
    }

    /**
     * Query for number of nodes waiting to be added to the scene graph of the specified class type
     * @param classType Class type to query for
     * @return          Number of nodes for the specific class type
     */
    public synchronized Integer numberOfNodesToBeAddedToSceneOfType(Class classType) {
        // Keep track of matching nodes
        Integer matches = 0;

        for (SceneNode addNode : addNodes) {
            if(addNode.getClass() == classType) {
                matches++;
            }
        }

        return matches;
    }

    /**
     * Query for number of nodes waiting to be created
     * @return Number of nodes waiting to be created
     */
    public synchronized Integer numberOfNodesToBeCreated() {
        return createNodes.size();
    }

    /**
     * Query for number of nodes waiting to be created of the specified class type
     * @param classType Class type to query for
     * @return          Number of nodes for the specific class type
     */
    public synchronized Integer numberOfNodesToBeCreatedOfType(Class classType) {
        // Keep track of matching nodes
        Integer matches = 0;

        for (HashMap<String, Object> dictionary : createNodes) {
            // Obtain class name and look it up
            String className = (String)dictionary.get("class");

            if(className != null && className.length() > 0) {
                try {
                    // The class is resolved again on every call. An unknown name is logged and not
                    // counted.
                    Class currentClass = Class.forName(className);

                    if(currentClass == classType) {
                        matches++;
                    }
                }
                catch (ClassNotFoundException e) {
                    OffersLog.e(LOG_TAG, "Class not found when counting nodes to be created");
                }
            }
        }

        return matches;
    }

    /**
     * Query for number of nodes waiting to be removed from the scene graph
     * @return Number of nodes waiting to be removed from the scene graph
     */
    public synchronized Integer numberOfNodesToBeRemovedFromScene() {
        return removeNodes.size();
    }

    /**
     * Test scene graph against a point
     * @param point Point in world space
     * @return      Scene node hit by this point, null if nothing hit
     */
    public synchronized SceneNode pointCollision(PointF point) {
        for (SceneNode node : nodes) {
            // collisionEnabled is not checked here. The first hit in list order is returned, which
            // is the bottom-most drawn node.
            if(node.hitTest(point)) {
                return node;
            }
        }

        // Return null if the point is not in any of the current nodes
        return null;
    }

    /**
     * Process the message queue
     */
    void processMessageQueue() {
        // Take the outstanding messages, so a message sent while processing waits for the next
        // update and a failing node does not leave the queue to be delivered again
        ArrayList<HashMap<String, Object>> pendingMessages = new ArrayList<HashMap<String, Object>>(messages);

        // Reset message queue
        messages.clear();

        // Process all outstanding messages
        for (HashMap<String, Object> dictionary : pendingMessages) {
            // Obtain class name
            String className = (String)dictionary.get("class");

            // Check class name
            if(className != null && className.length() > 0) {
                HashMap<String, Object> message = (HashMap<String, Object>)dictionary.get("message");

                // If a valid message then .....
                if(message != null) {
                    // Send to the nodes of the message's class in the graph
                    for (SceneNode node : nodes) {
                        if(node.getClass().getName().equals(className)) {
                            node.processMessage(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recreate the assets for all nodes in the scene graph
     */
    public synchronized void recreateAssetsForAllNodes() {
        // Instruct every node in the graph to recreate it's assets
        for (SceneNode node : nodes) {
            node.recreateAssets();
        }
    }

    /**
     * Remove all nodes from graph
     */
    void removeAllNodes() {
        // Shut down all nodes in the graph
        for (SceneNode node : nodes) {
            // Each node is shut down before the list is cleared.
            node.shutdown();
        }
        nodes.clear();
    }

    /**
     * Removes every node of the given class asynchronously in the next update cycle
     * @param classType Class type to remove from the current active list
     */
    public synchronized void removeAllNodesOfType(Class classType) {
        // Locate designated nodes and queue them for removal
        for (SceneNode node : nodes) {
            if(node.getClass() == classType) {
                // Calling this twice before the next update queues a node twice, and it is then
                // shut down once per entry.
                removeNodes.add(node);
            }
        }
    }

    /**
     * Remove all nodes waiting to be added to the active list
     */
    public synchronized void removeAllNodesToBeAdded() {
        for (SceneNode node : addNodes) {
            // These nodes are shut down without ever having been active.
            node.shutdown();
        }
        addNodes.clear();
    }

    /**
     * Remove all nodes waiting to be created in the active list
     */
    public synchronized void removeAllNodesToBeCreated() {
        // Pending creations are only descriptions, so nothing has been constructed and nothing
        // needs shutting down.
        createNodes.clear();
    }

    /**
     * Remove all nodes waiting to be removed from the active list
     */
    public synchronized void removeAllNodesToBeRemoved() {
        for (SceneNode node : removeNodes) {
            OffersLog.d(LOG_TAG, "Removing scene node from graph: " + node, ENABLE_SCENEGRAPH_LOG);

            // shutdown runs even if the node is not in the active list. remove takes out only the
            // first matching entry.
            node.shutdown();
            nodes.remove(node);
        }
        removeNodes.clear();
    }

    /**
     * Remove a node from the scene graph. Note - This node will not be deleted immediately, It will be processed between graph updates
     * @param node                      Reference to node to remove from graph
     * @throws IllegalArgumentException Thrown if supplied node is invalid
     */
    public synchronized void removeNode(SceneNode node) {
        // If node is invalid throw exception
        if(node == null) {
            throw new IllegalArgumentException("Trying to remove invalid node from scenegraph");
        }

        // Remove a node from the scene graph
        OffersLog.d(LOG_TAG, "removeNode", ENABLE_SCENEGRAPH_LOG);

        if(node != null) {
            // Add the node to remove to the removeNodes queue
            removeNodes.add(node);
        }
    }

    /**
     * Sends a message to all nodes of the given class that are in the scene graph
     * @param classType Class type to send message to
     * @param message   Message to send
     */
    public synchronized void sendMessageToNodesOfType(Class classType, HashMap<String, Object> message) {
        // Create a dictionary to hold message information
        HashMap<String, Object> dictionary = new HashMap<String, Object>(2);

        dictionary.put("class", classType.getName());
        dictionary.put("message", message);

        // Add the Dictionary to our array for storage until the next update cycle
        messages.add(dictionary);
    }

    /**
     * Destruct object
     */
    public synchronized void shutdown()
    {
        // Pending removals go first while those nodes are still in the active list, so
        // removeAllNodes does not shut them down a second time.
        OffersLog.d(LOG_TAG, "Scenegraph shutdown", ENABLE_SCENEGRAPH_LOG);

        // Clear out nodes lists
        removeAllNodesToBeRemoved();
        removeAllNodesToBeAdded();
        removeAllNodesToBeCreated();

        // Remove all current nodes from active list
        removeAllNodes();
    }

    /**
     * Called once per frame.  This method processes pending messages and graph changes, then calls "update" on every SceneNode in the graph.
     * @param dt            Time delta
     * @param deltaStep     Time delta as a multiple of a 30 fps frame
     */
    public synchronized void update(double dt, double deltaStep) {
        // Update graph internal properties to insure that any newly created nodes are updated to within this timestep
        // Remove any nodes queued for removal and create any new nodes from the pending creation array

        // Process message queue
        try {
            // Each phase has its own catch so a failure in one phase still lets the rest of the
            // frame run.
            processMessageQueue();
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to process messages");
            t.printStackTrace();
        }

        // Process graph state
        try {
            // Graph changes are applied before node updates, so nodes created or added this frame
            // are updated in this frame and removed nodes are not.
            updateGraphState();
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to update graph state");
            t.printStackTrace();
        }

        // Update all nodes in graph according to the change in time
        for (SceneNode node : nodes) {
            try {
                // Each node is guarded on its own so one failing node does not stop the others
                // from updating.
                node.update(dt, deltaStep);
            } catch (Throwable t) {
                OffersLog.e(LOG_TAG, "Failed to update node " + node);
                t.printStackTrace();
            }
        }
    }

    /**
     * Updates the graph state
     */
    void updateGraphState() {
        // Take the pending nodes, so a node created while these are created waits for the next
        // update
        ArrayList<HashMap<String, Object>> pendingNodes = new ArrayList<HashMap<String, Object>>(createNodes);

        // Remove all nodes before processing creation
        createNodes.clear();

        // Process each Dictionary representing our pending nodes
        for (HashMap<String, Object> dictionary : pendingNodes) {
            // Obtain class and create it
            String className = (String)dictionary.get("class");

            // Check class name and create scene node
            if(className != null && className.length() > 0) {
                OffersLog.d(LOG_TAG, "Creating node of class: " + className, ENABLE_SCENEGRAPH_LOG);

                Boolean top = (Boolean)dictionary.get("top");

                // Data can be null
                HashMap<String, Object> nodeData = (HashMap<String, Object>)dictionary.get("data");

                // Context may be null for some nodes
                Context context = (Context)dictionary.get("context");

                try {
                    // Get class name
                    Class currentClass = Class.forName(className);

                    // If class is valid then create scene node
                    if(currentClass != null) {
                        try {
                            OffersLog.d(LOG_TAG, "Constructing scene node", ENABLE_SCENEGRAPH_LOG);

                            // Check if context is valid or not
                            SceneNode tmpNode = null;
                            // The stored context chooses the constructor: (Context) if present,
                            // otherwise no arguments. If the class lacks the matching public
                            // constructor, NoSuchMethodException is logged below and the entry is
                            // dropped.
                            if(context != null) {
                                // Create with context
                                tmpNode = (SceneNode)currentClass.getConstructor(Context.class).newInstance(context);
                            } else {
                                // Create without context
                                tmpNode = (SceneNode)currentClass.getConstructor().newInstance();
                            }

                            // Check that node was valid before using it
                            if(tmpNode != null) {
                                try {
                                    OffersLog.d(LOG_TAG, "Initialising scene node", ENABLE_SCENEGRAPH_LOG);

                                    // Initialise the node to set properties and create assets
                                    tmpNode.initialise(nodeData);
                                } catch (Throwable t) {
                                    OffersLog.e(LOG_TAG, "Exception occured when trying to initialise node");
                                    // Cleanup node
                                    t.printStackTrace();
                                    // A node that fails to initialise is shut down and the
                                    // exception rethrown to the catch below, so it is never added
                                    // to the graph.
                                    tmpNode.shutdown();

                                    // Rethrow exception
                                    throw t;
                                }
                            }

                            // Add node to node array at required insertion point
                            OffersLog.d(LOG_TAG, "Adding scene node to graph: " + tmpNode, ENABLE_SCENEGRAPH_LOG);

                            // If top is set then add at top of array otherwise add at bottom
                            if(top) {
                                // "top" appends the node so it is drawn last. Otherwise it goes to
                                // index 0 and is drawn first.
                                nodes.add(tmpNode);
                            } else {
                                nodes.add(0, tmpNode);
                            }

                            // The delegate is told only after the node has been inserted.
                            if(dictionary.containsKey("delegate")) {
                                ((ScenegraphDelegate)dictionary.get("delegate")).OnNodeAdded(tmpNode);
                            }
                        }
                        catch (NoSuchMethodException e)
                        {
                            OffersLog.e(LOG_TAG, "No such method when trying to add node");
                        }
                        catch (InstantiationException e) {
                            OffersLog.e(LOG_TAG, "Instantiation exception when trying to add node");
                        }
                        catch (Throwable t) {
                            OffersLog.e(LOG_TAG, "Exception when trying to add node");
                            t.printStackTrace();
                        }
                    }
                }
                catch (ClassNotFoundException e)
                {
                    OffersLog.e(LOG_TAG, "Class not found when trying to add node");
                }
            }
        }

        // Process each node entry in the array
        for (SceneNode node : addNodes) {
            // Nodes from addNode are always appended, so they end up above anything created in the
            // same cycle. Removals run after this, so a node added and removed in the same cycle
            // ends up removed.
            OffersLog.d(LOG_TAG, "Adding scene node to graph: " + node, ENABLE_SCENEGRAPH_LOG);

            // Add the node to the active list array
            nodes.add(node);
        }

        // Remove all nodes after processing additions
        addNodes.clear();

        // Update active nodelist with any node removals queued up
        removeAllNodesToBeRemoved();
    }
}
