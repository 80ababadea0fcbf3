package cz.galveto.dsl;

public final class Manifest {
  public static final class permission {
    /**
     * Permission name built on the cz.galveto.dsl package prefix.
     */
    public static final String C2D_MESSAGE = "cz.galveto.dsl.permission.C2D_MESSAGE";
  }
}
