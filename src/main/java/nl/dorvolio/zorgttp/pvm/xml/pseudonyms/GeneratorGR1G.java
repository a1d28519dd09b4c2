package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

/**
 * GeneratorGR1G - Generator for the GR1G pseudonym. It is based on the NGGV formula, but only 
 * combines the postal code and the name (taken from configurable labels). Initials, gender and 
 * birthdate are not used.
 */
public class GeneratorGR1G extends BaseGeneratorNGGV implements PseudonymGenerator
{

	/**
	 * Defaults; the setters below replace them, and the name label is only read through
	 * RedirectedContext.
	 */
	private String nameLabel ="built-in:name";
	private String postalCodeLabel = "built-in:postalCode";
	
    public GeneratorGR1G() {
        // Calls the super setter directly because this class's own setIncludeInitials always
        // throws.
        super.setIncludeInitials( false );
        setType( "G" );
        setPrefix( "GR" );
    }

	/**
	 * Version of the get basis that prefixes the NGGV name basis with the normalized postal code. 
	 * Returns null when either of them is null.
	 */
	@Override
    protected String getBasis( PseudonimizationRecordContext pc )
	{
		// The name basis is built through RedirectedContext, so the name comes from nameLabel and
		// the context's birthdate and gender accessors are hidden.
		final 	String nameBasis	= super.getBasis( new RedirectedContext( pc ) );
				String zipCode		= getZipCodeNormalized( pc );
				
		// A missing name basis or postal code gives no basis at all, never a partial one.
		if ( nameBasis == null ||  zipCode == null )
			return null;
		else
			return zipCode + nameBasis;	
	}

	/**
	 * Normalizes the postal code by removing whitespace, converting to uppercase and right-justifying 
	 * it to 8 characters. Returns null if no postal code is provided.
	 */
	protected String getZipCodeNormalized( PseudonimizationRecordContext prc )
	{
		String 	pc = prc.getValue( postalCodeLabel );
		
		// All whitespace is removed, not just the ends: " 1234 ab " becomes "1234AB" before it is
		// justified to 8 characters.
		return 
			pc == null 
			? null 
			: 
			formulas.rJust(pc.trim().replaceAll("\\s+", "").toUpperCase(),8);	
	}
	
	/**
	 * Normal super method, but the postal code is mandatory as well.
	 */
    @Override
	public boolean areMandatoryFieldsProvided( PseudonimizationRecordContext pc )
    {
        // Both the name fields checked by the super method and the postal code must be present.
        return 
        super.areMandatoryFieldsProvided( pc ) && pc.isValueProvided( postalCodeLabel );        
    }

    /**
     * Normal super method, but the postal code must be valid as well.
     */
    @Override
    public boolean areRequiredFieldsValid( PseudonimizationRecordContext pc, PseudonimizationScope currentScope )
    {
        // The postal code is validated in the same scope as the other required fields.
        return 
        super.areRequiredFieldsValid( pc, currentScope ) && pc.isValueValid( postalCodeLabel, currentScope );
    }        
	
    /**
     * Override alternate birthdate handling, since no birthdata is used by this generator.
     */
	@Override
	public String alternateBirthdateHandling(PseudonimizationRecordContext pc) {
		// The same fixed value for every record; no field of the context is read.
		return "XXXXXXXX";
	}
	 
	/**
	 * Adds a setter for the postal code to override the default. 
	 */
	public void setPostalCodeLabel( String postalCodeLabel )
	{
		this.postalCodeLabel = postalCodeLabel;
	}
	
	public void setNameLabel( String nameLabel )
	{
		this.nameLabel = nameLabel;
	}
   /**
    * GR1G does not want you to include adding initials.
    */
    @Override
    public void setIncludeInitials( boolean includeInitials )  {
		// Every call throws, even with false, so configuration must not set this property.
		throw new IllegalStateException("GeneratorGR1G does not want you to include intials");
	}
	
	/**
	 * Context that takes the name from the configured name label and hides the birthdate 
	 * and gender, so the NGGV basis only depends on the name.
	 */
	private class RedirectedContext implements PseudonimizationRecordContext {
		
		/**
		 * The caller's context; this wrapper holds no values of its own.
		 */
		PseudonimizationRecordContext wrapped;
		
		public RedirectedContext(PseudonimizationRecordContext source) {
			wrapped = source;
		}

		@Override
		public boolean isNameProvided() {
			// Name checks and reads go to the configurable label, not to the built-in name
			// accessors of the wrapped context.
			return wrapped.isValueProvided(nameLabel);
		}

		@Override
		public boolean isNameValid( PseudonimizationScope scope ) {
			return wrapped.isValueValid(nameLabel, scope);
		}

		@Override
		public String getName() {
			return wrapped.getValue(nameLabel);
		}

		@Override
		public boolean isBirthdateProvided() {
			return true; // force delegation, even when not provided!
		}

		@Override
		public boolean isBirthdateValid( PseudonimizationScope scope ) {
			return true; // force delegation, even when not valid!
		}

		@Override
		public boolean isGenderProvided() {
			return false; // re-implement so this generator does not delegate
		}

		@Override
		public String getGender() {
			return null;
		}

		@Override
		public boolean isGenderValid( PseudonimizationScope scope ) {
			return true; // because generator returns null
		}
		
		// forces the alternate birthdate handling
		@Override
		public Date getBirthdateAsDate() throws ParseException {
			throw new ParseException("We want the alternateHandling",0);
		}

		// all these delegate
		@Override
		public String getType() {
			return wrapped.getType();
		}

		@Override
		public void setType( String type ) {
			wrapped.setType( type );
		}

		@Override
		public String getValue(String label) {
			// Reads by label are not hidden; only the dedicated birthdate and gender accessors
			// are.
			return wrapped.getValue(label);
		}

		@Override
		public void setValue( String label, String value ) {
			wrapped.setValue( label, value );
		}

		@Override
		public boolean isValueValid( String label, PseudonimizationScope scope ) {
			return wrapped.isValueValid( label, scope );
		}

		@Override
		public boolean isValueValid( String label ) {
			return wrapped.isValueValid( label );
		}

		@Override
		public boolean isValueProvided( String label ) {
			return wrapped.isValueProvided( label );
		}

		@Override
		public void invalidateValue( String label, PseudonimizationScope scope ) {
			wrapped.invalidateValue( label, scope );
		}

		@Override
		public void invalidateValue( String label ) {
			wrapped.invalidateValue( label );
		}

		@Override
		public boolean isBSNValid( PseudonimizationScope scope ) {
			return wrapped.isBSNValid( scope );
		}

		@Override
		public boolean isBSNProvided() {
			return wrapped.isBSNProvided();
		}

		@Override
		public String getBSN() {
			return wrapped.getBSN();
		}

		@Override
		public void setBSN( String bsn ) {
			wrapped.setBSN( bsn );
		}

		@Override
		public void invalidateBSN( PseudonimizationScope scope ) {
			wrapped.invalidateBSN( scope );
		}

		/**
		 * The birthdate is always hidden, even when the wrapped context has one.
		 */
		@Override
		public String getBirthdate() {
			return null;
		}

		/**
		 * Birthdate writes are dropped and never reach the wrapped context.
		 */
		@Override
		public void setBirthdate( String date ) {
		}

		/**
		 * Invalidating the birthdate is dropped as well.
		 */
		@Override
		public void invalidateBirthdate( PseudonimizationScope scope ) {
		}

		@Override
		public boolean isInitialsValid( PseudonimizationScope scope ) {
			return wrapped.isInitialsValid( scope );
		}

		@Override
		public boolean isInitialsProvided() {
			return wrapped.isInitialsProvided();
		}

		@Override
		public String getInitials() {
			return wrapped.getInitials();
		}

		@Override
		public void setInitials( String initials ) {
			wrapped.setInitials( initials );
		}

		@Override
		public void invalidateInitials( PseudonimizationScope scope ) {
			wrapped.invalidateInitials( scope );
		}

		/**
		 * Gender writes still reach the wrapped context, even though getGender hides the value.
		 */
		@Override
		public void setGender( String gender ) {
			wrapped.setGender( gender );
		}

		@Override
		public void invalidateGender( PseudonimizationScope scope ) {
			wrapped.invalidateGender( scope );
		}

		@Override
		public void setName( String name ) {
			wrapped.setName( name );
		}

		@Override
		public void invalidateName( PseudonimizationScope scope ) {
			wrapped.invalidateName( scope );
		}

		@Override
		public boolean isFirstnameValid( PseudonimizationScope scope ) {
			return wrapped.isFirstnameValid( scope );
		}

		@Override
		public boolean isFirstnameProvided() {
			return wrapped.isFirstnameProvided();
		}

		@Override
		public String getFirstname() {
			return wrapped.getFirstname();
		}

		@Override
		public void setFirstname( String firstname ) {
			wrapped.setFirstname( firstname );
		}

		@Override
		public void invalidateFirstname( PseudonimizationScope scope ) {
			wrapped.invalidateFirstname( scope );
		}

		@Override
		public void setSourceRef( String ref ) {
			wrapped.setSourceRef( ref );
		}

		@Override
		public String getSourceRef() {
			return wrapped.getSourceRef();
		}

		@Override
		public void setAdditionalSourceRefLabel(
				String additionalSourceRefLabel ) {
			wrapped.setAdditionalSourceRefLabel( additionalSourceRefLabel );
		}

		@Override
		public String getAdditionalSourceRef() {
			return wrapped.getAdditionalSourceRef();
		}

		@Override
		public String getPseudonymLineID() {
			return wrapped.getPseudonymLineID();
		}

		@Override
		public void setPseudonymLineID(String id) {
			wrapped.setPseudonymLineID( id );
		}

		@Override
		public Map<String, String> getLabeledValues() {
			return wrapped.getLabeledValues();
		}
		
	}


}
