/*
 * Builds a weighted periodic graph over a copy of a structure. There is one node per defining
 * site, and an edge joins each pair of sites within a search radius. The node constructor creates
 * the edges as it goes. A node registers itself in m_AllNodes at its site index before it creates
 * its edges. Each bond is made only by the node with the higher index, which joins it to the
 * lower-indexed node that already exists. A site's bonds to its own periodic images are made once
 * per +t/−t pair. Each edge stores the lattice translation between its two endpoints and its
 * length. Its weight can later be padded by padKeyConnectionWeights.
 */
package quadenor.structure.symmetry;

import quadenor.location.Coordinates;
import quadenor.location.basis.AbstractBasis;
import quadenor.model.graph.AbstractGraph;
import quadenor.structure.Structure;
import quadenor.util.arrays.ArrayUtils;

public class StructureGraph extends AbstractGraph {
	private Structure m_Structure;
	/**
	 * Neighbor cutoff passed to getNearbySites when each node collects its bonds.
	 */
	private double m_SearchRadius = 4.5;
	/**
	 * When true, two nodes can map onto each other only if their sites' elements are the same
	 * object.
	 */
	private boolean m_MatchElements = true;
	
	public StructureGraph(Structure structure) {
		// This must be set before any Node is built, because node constructors look up sites in
		// m_Structure, not in the argument.
		m_Structure = new Structure(structure);
		m_AllNodes = new StructureGraph.Node[structure.numDefiningSites()];
		
		for (int nodeNum = 0; nodeNum < m_AllNodes.length; nodeNum++) {
			m_AllNodes[nodeNum] = new Node(structure.getDefiningSite(nodeNum));
		}
		
		// Runs only after every node, and so every edge, exists.
		buildEdges();
	}
	
	//adds the full maxPadValue to every edge heavier than the minimum connecting edge,
	//and a pad scaled by weight/minConnectingWeight to the remaining edges
	public boolean padKeyConnectionWeights(double maxPadValue) {
		StructureGraph.Edge minConnectionEdge = (StructureGraph.Edge)getMinConnectingEdge();
		// Returns false and changes nothing when there is no minimum connecting edge.
		if (minConnectionEdge == null) {return false;}
		double minConnectingWeight = minConnectionEdge.getWeight();
		
		for (int edgeNum = 0; edgeNum < numEdges(); edgeNum++) {
			StructureGraph.Edge edge = (StructureGraph.Edge)getEdge(edgeNum);
			double weight = edge.getWeight();
			// Example with minConnectingWeight 2 and maxPadValue 1: weight 3 becomes 4, weight 2
			// becomes 3, weight 1 becomes 1.5. Weights are changed in place, so repeated calls
			// keep adding pads.
			double padScale = weight > minConnectingWeight ? 1.0 : weight / minConnectingWeight;
			edge.setWeight(weight + padScale * maxPadValue);
		}
		
		return true;
	}
	
	protected class Node extends AbstractGraph.Node {
		private Structure.Site m_Site;
		
		protected Node(Structure.Site site) {
			
			// Folds the site back into the home cell, so a node always wraps the in-cell site even
			// if an image was passed in.
			Coordinates inCellCoords = m_Structure.getDefiningLattice().hardRemainder(site.getCoords());
			m_Site = m_Structure.getSite(inCellCoords);
			int siteIndex = m_Site.getIndex();
			// Registered early so that Edge constructors, including a self-image edge made below,
			// can find this node through m_AllNodes.
			m_AllNodes[siteIndex] = this;
			m_Edges = new Edge[0];
			m_NodeIndicesOnEdges = new int[0];
			Structure.Site[] neighbors = m_Structure.getNearbySites(m_Site.getCoords(), m_SearchRadius, false);
			int numNewEdges = 0;
			for (int neighborNum = 0; neighborNum < neighbors.length; neighborNum++) {
				if (neighbors[neighborNum].getIndex() <= siteIndex) {numNewEdges++;}
			}
			
			for (int neighborNum = 0; neighborNum < neighbors.length; neighborNum++) {
				Structure.Site neighbor = neighbors[neighborNum];
				// Lower-indexed neighbors already have nodes, so the bond is made once, here.
				// Same-index neighbors are images of this site, and only one image of each ± pair
				// is accepted.
				if (neighbor.getIndex() < siteIndex || (neighbor.getIndex() == siteIndex && isForwardImage(neighbor))) {
					new Edge(this, neighbor);
				}
			}
		}
		
		// A site's own images come in pairs +t and -t that are one bond; only the image whose first
		// nonzero cell translation is positive gets the edge.
		private boolean isForwardImage(Structure.Site image) {
			AbstractBasis directBasis = m_Structure.getDirectBasis();
			double[] imageArray = image.getCoords().getCoordArray(directBasis);
			double[] siteArray = m_Site.getCoords().getCoordArray(directBasis);
			for (int dimNum = 0; dimNum < imageArray.length; dimNum++) {
				long shift = Math.round(imageArray[dimNum] - siteArray[dimNum]);
				if (shift != 0) {return shift > 0;}
			}
			// All shifts are zero only for the site itself, which gets no edge.
			return false;
		}
		
		protected void addEdge(Edge edge) {
			for (int edgeNum = 0; edgeNum < m_Edges.length; edgeNum++) {
				if (m_Edges[edgeNum] == edge) {
					//this would be bad, the edge already exists
				}
			}
			
			// A self-image edge has this node at both ends, so it passes both checks and is listed
			// twice, once with endpoint index 0 and once with 1.
			if (edge.getNode(0) == this) {
				m_Edges = (Edge[])ArrayUtils.appendElement(m_Edges, edge);
				m_NodeIndicesOnEdges = ArrayUtils.appendElement(m_NodeIndicesOnEdges, 0);
			}
			if (edge.getNode(1) == this) {
				m_Edges = (Edge[])ArrayUtils.appendElement(m_Edges, edge);
				m_NodeIndicesOnEdges = ArrayUtils.appendElement(m_NodeIndicesOnEdges, 1);
			}
		}
		
		public Structure.Site getSite() {
			return m_Site;
		}
		
		@Override
		public int getIndex() {
			return m_Site.getIndex();
		}
		
		@Override
		public boolean canMapTo(AbstractGraph.Node abstractNode) {
			if (!(abstractNode instanceof StructureGraph.Node)) {return false;}
			Node node = (Node)abstractNode;
			
			if (m_MatchElements) {
				if (node.getSite().getSpecies().getElement() == m_Site.getSpecies().getElement()) {return true;}
				else {return false;}
			}
			
			else {
				return true;
			}
		}
		
		@Override
		public int getNodeIndex(int edgeNum) {
			// Says which end (0 or 1) of the edgeNum-th edge this node is; the entries stay
			// aligned with m_Edges because addEdge appends to both together.
			return m_NodeIndicesOnEdges[edgeNum];
		}
	}
	
	protected class Edge extends AbstractGraph.Edge {
		protected double m_Distance = 0;
		
		protected Edge(Node newNode, Structure.Site neighbor) {
			m_Nodes = new Node[2];
			// Endpoint 0 is the existing lower-indexed (or same) node, and endpoint 1 is the node
			// being built.
			m_Nodes[0] = m_AllNodes[neighbor.getIndex()];
			m_Nodes[1] = newNode;
			Node node1 = (Node)m_Nodes[0];
			Node node2 = (Node)m_Nodes[1];
			Structure.Site site1 = neighbor;
			Structure.Site site2 = node2.getSite();
			
			AbstractBasis directBasis = m_Structure.getDirectBasis();
			double[] directCoordArray1 = site1.getCoords().getCoordArray(directBasis);
			double[] directCoordArray2 = site2.getCoords().getCoordArray(directBasis);
			double[] node1DirectCoordArray = node1.getSite().getCoords().getCoordArray(directBasis);
			double[] node2DirectCoordArray = node2.getSite().getCoords().getCoordArray(directBasis);
			m_CellIncrement = new int[directCoordArray1.length];
			
			// Each term is an image's offset from its node's home site, and the difference is
			// rounded to whole cells. site2 is endpoint 1's own site, so its term is 0, and the
			// result is minus the neighbor's offset. For example, a neighbor one cell along +a
			// gives an increment of −1 in that dimension.
			for (int dimNum = 0; dimNum < m_CellIncrement.length; dimNum++) {
				double increment = directCoordArray2[dimNum] - node2DirectCoordArray[dimNum];
				increment -= directCoordArray1[dimNum] - node1DirectCoordArray[dimNum];
				m_CellIncrement[dimNum] = (int)Math.round(increment);
			}
			
			// Measured to the actual neighbor image, not to its home-cell site.
			m_Distance = site1.distanceFrom(site2);
			node1.addEdge(this);
			// Skipped for a self-image edge, because addEdge already lists it under both endpoint
			// indices.
			if (node2 != node1) {node2.addEdge(this);}
		}
		
		@Override
		public AbstractGraph.Node getNode(int nodeNum) {
			return m_Nodes[nodeNum];
		}
		
		public double getDistance() {
			return m_Distance;
		}
		
		public void setWeight(double value) {
			m_Weight = value;
		}
		
		@Override
		public double getWeight() {
			return m_Weight;
		}
	}
	
	@Override
	public int numPeriodicDimensions() {
		return m_Structure.numPeriodicDimensions();
	}
}
