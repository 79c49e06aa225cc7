package quadenor.structure.symmetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import quadenor.Species;
import quadenor.location.Coordinates;
import quadenor.location.Vector;
import quadenor.location.basis.CartesianBasis;
import quadenor.model.graph.AbstractGraph;
import quadenor.structure.Structure;
import quadenor.structure.StructureBuilder;

public class StructureGraphTest {

  /**
   * Conventional fcc cell, a = 4 A: within 4.5 A each site has 12 neighbours at 2.83 A (images
   * of the other sites) and 6 at 4 A (its own images), so edges to other nodes and to the node
   * itself are both built.
   */
  @Test
  public void fccGraphHasEveryNeighbourImageOnceWithItsCellIncrement() {
    double a = 4;
    StructureBuilder builder = new StructureBuilder();
    Vector[] cell = {new Vector(new double[] {a, 0, 0}), new Vector(new double[] {0, a, 0}), new Vector(new double[] {0, 0, a})};
    builder.setCellVectors(cell);
    builder.setVectorPeriodicity(new boolean[] {true, true, true});
    double[][] sites = {{0, 0, 0}, {0, 2, 2}, {2, 0, 2}, {2, 2, 0}};
    for (double[] site : sites) {
      builder.addSite(new Coordinates(site, CartesianBasis.getInstance()), Species.get("Cu"));
    }
    Structure structure = new Structure(builder);
    StructureGraph graph = new StructureGraph(structure);

    assertEquals(4, graph.numNodes());
    assertEquals(4 * 18 / 2, graph.numEdges());
    for (int nodeNum = 0; nodeNum < graph.numNodes(); nodeNum++) {
      StructureGraph.Node node = (StructureGraph.Node) graph.getNode(nodeNum);
      Coordinates center = node.getSite().getCoords();
      ArrayList<Structure.Site> expected = new ArrayList<Structure.Site>();
      for (Structure.Site site : structure.getNearbySites(center, 4.5, false)) {expected.add(site);}
      assertEquals(18, node.numEdges());
      for (int edgeNum = 0; edgeNum < node.numEdges(); edgeNum++) {
        StructureGraph.Edge edge = (StructureGraph.Edge) node.getEdge(edgeNum);
        // From end 0 the other end lies at +increment cells, from end 1 at -increment.
        int sign = node.getNodeIndex(edgeNum) == 0 ? 1 : -1;
        StructureGraph.Node other = (StructureGraph.Node) node.getNextNode(edgeNum);
        Coordinates image = other.getSite().getCoords();
        for (int dimNum = 0; dimNum < 3; dimNum++) {
          image = image.translateBy(cell[dimNum].multiply(sign * edge.getCellIncrement(dimNum)));
        }
        assertEquals(image.distanceFrom(center), edge.getDistance(), 1E-9);
        boolean found = false;
        for (int siteNum = 0; siteNum < expected.size() && !found; siteNum++) {
          if (expected.get(siteNum).getCoords().distanceFrom(image) < 1E-9 && expected.get(siteNum).getIndex() == other.getIndex()) {
            expected.remove(siteNum);
            found = true;
          }
        }
        assertTrue("edge " + edgeNum + " of node " + nodeNum + " does not point at a neighbour image", found);
      }
    }

    // Heaviest (longest) first: the 4 A self edges join nothing, the first 2.83 A edge that
    // joins the last two node sets connects the graph.
    for (int edgeNum = 0; edgeNum < graph.numEdges(); edgeNum++) {
      StructureGraph.Edge edge = (StructureGraph.Edge) graph.getEdge(edgeNum);
      edge.setWeight(edge.getDistance());
    }
    AbstractGraph.Edge minEdge = graph.getMinConnectingEdge();
    assertEquals(a / Math.sqrt(2), ((StructureGraph.Edge) minEdge).getDistance(), 1E-9);
  }

  /** CsCl, a = 3 A (26 edges): after sorting, each edge still has its node at the end recorded for it. */
  @Test
  public void sortedEdgesKeepTheirEnds() {
    StructureBuilder builder = new StructureBuilder();
    builder.setCellVectors(new Vector[] {new Vector(new double[] {3, 0, 0}), new Vector(new double[] {0, 3, 0}), new Vector(new double[] {0, 0, 3})});
    builder.setVectorPeriodicity(new boolean[] {true, true, true});
    builder.addSite(new Coordinates(new double[] {0, 0, 0}, CartesianBasis.getInstance()), Species.get("Cs"));
    builder.addSite(new Coordinates(new double[] {1.5, 1.5, 1.5}, CartesianBasis.getInstance()), Species.get("Cl"));
    StructureGraph graph = new StructureGraph(new Structure(builder));
    graph.sortEdges(true);
    for (int nodeNum = 0; nodeNum < 2; nodeNum++) {
      AbstractGraph.Node node = graph.getNode(nodeNum);
      for (int edgeNum = 0; edgeNum < node.numEdges(); edgeNum++) {
        assertTrue("node " + nodeNum + " edge " + edgeNum, node.getEdge(edgeNum).getNode(node.getNodeIndex(edgeNum)) == node);
      }
    }
  }
}
