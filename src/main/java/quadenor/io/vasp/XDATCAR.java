package quadenor.io.vasp;

/**
 * VASP XDATCAR trajectory file.  Only named as the type of a field the KMC recorder never sets;
 * it reads and writes nothing yet.
 */
public class XDATCAR {
}
