/*
 * Describes a cluster group: its size, primitive clusters and their coordinates, sample
 * coordinates, group number and function-group count.
 */
package quadenor.structure.function.ce.clusters;

import quadenor.location.Coordinates;

public interface IClusterGroup {

	public int numSitesPerCluster();
	public int numPrimClusters();
	public Coordinates[] getSampleCoords();
	public Coordinates[] getPrimClusterCoords(int clusterNum);
	public int getGroupNumber();
	public int numFunctionGroups();
}
