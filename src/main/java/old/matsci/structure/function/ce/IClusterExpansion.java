/*
 * Declares what a cluster expansion exposes: its base structure, a per-site sigma-site check, and
 * its space group.
 */
package old.matsci.structure.function.ce;

import quadenor.location.symmetry.operations.SpaceGroup;
import quadenor.structure.Structure;

public interface IClusterExpansion {

    /**
     * Gets the base structure
     */
    public Structure getBaseStructure();

    public boolean isSigmaSite(int siteNum);

    public SpaceGroup getSpaceGroup();

}
