package quadenor.app;

import quadenor.io.app.log.Status;
import quadenor.io.app.param.Parameters;

public abstract class AbstractApp {


  /**
   * Does universal set up for all main classes.
   * Initializes the status class and reads the parameters
   * from file.
   */
  public static Parameters initApp(String[] args) {

    Parameters pFile = null;

    try {
     
      //Status needs to be initialized before
      //we can do anything else.
      Status.initFromArgs( args );

      //Ask for help
      //This must be done before we read the input file.
      if ( Status.helpMode() ) {
        runHelp();
        System.exit( 0 );
      }

      //now set up the parameter reader
      pFile = new Parameters( args, "parameters.txt" );
    }
    catch ( Exception e ) {
      // Any failure while reading switches or the parameter file ends the process with status -1,
      // whereas help mode ends it with 0.
      Status.error( "Error in initialization.  "
        + "Use command line switch '-h' for more information. \n" + e );
      System.exit( -1 );
    }

    // Every failure path exits, so callers never receive null.
    return pFile;
    
  }


  protected static void runHelp() {
    Status.basic(Parameters.getHelpString());
    Status.basic( Status.getHelpString() );
  }

}
