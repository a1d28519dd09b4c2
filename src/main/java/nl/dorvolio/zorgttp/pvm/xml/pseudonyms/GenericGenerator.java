package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.security.NoSuchAlgorithmException;

import nl.dorvolio.zorgttp.pvm.service.formulas.Formulas;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;

import org.apache.log4j.Logger;

/**
 * GenericGenerator - Generator for the pseudonym consisting of the first 28 characters 
 * of the MD5 of the basis and the sector salt.
 */

public class GenericGenerator extends BaseGenericGenerator {

    public GenericGenerator() {
        super();
        // Ten spaces are appended to every basis before hashing.
        setSectorSalt("          ");
        try {
            // This is this class's own formulas field; field initializers run before this
            // constructor body.
            formulas.setMd5( MD5Impl.getInstance() );
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 implementation is only logged at debug level, and construction still
            // succeeds.
            LOGGER.debug(e);
        }
        
    }

    /** Logger for this class. */
    private static final Logger LOGGER = Logger.getLogger(GenericGenerator.class);

    private String prefix;

    private String type;

    private int generation = 1;

    private Formulas formulas = new Formulas();



    /**
     * Creates a generator with the given prefix and type.
     *
     * @param prefix   prefix of the pseudonym. (What institution)
     * @param type     type of the pseudonym.  (Which algorithm)
     */
    public static GenericGenerator of(String prefix, String type) {
        GenericGenerator generator = new GenericGenerator();
        generator.setPrefix(prefix);
        generator.setType(type);
        return generator;
    }


    @Override
    public String build(String cbasis) {
        // cbasis must not be null; whitespace alone gives the empty pseudonym.
        if (cbasis.trim().isEmpty()) {
            return empty();
        }
        return wrap(formulas.left(formulas.md5(cbasis + sectorSalt), 28));
    }

    @Override
    public String empty() {
        // 28 spaces, the same width as a value from build.
        return wrap("                            ");
    }

    protected String wrap(String value) {
        // generation has no setter, so it is always 1.
        return GeneratorFormat.wrap(drmlabel, prefix, String.valueOf(generation), type, value);
    }


    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setType(String type) {
        this.type = type;
    }

}
