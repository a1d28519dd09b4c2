/*
 * Computes a pseudonym from name, birth date, gender and an optional first initial. getBasis
 * builds a fixed-order string from these fields only when the mandatory ones are provided and all
 * are valid in the scope. generate hashes that basis with MD5, keeps 28 characters and wraps them,
 * or wraps 28 spaces when no basis can be built. The public checks (isNameValid, isGenderValid,
 * isInitialsValid) validate raw strings independently of a record.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationScope;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;
import nl.dorvolio.zorgttp.pvm.xml.std.XMLCharacterConversionImpl;

import org.apache.commons.lang3.StringUtils;

public class BaseGeneratorNGGV extends AbstractStandardGenerator implements PseudonymGenerator {

    private XMLCharacterConversionImpl conversion = new XMLCharacterConversionImpl();

    protected boolean includeInitials = true;

    /**
     * Name width used when the normalised name is fitted with lJust. The default is 8.
     */
    protected int relevantNameCharacters = 8;

    private static final String PATTERN_BIRTH_DATE = "yyyyMMdd";

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
     */
    private static final ThreadLocal<DateFormat> birthDateFormatKeeper = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return new SimpleDateFormat(PATTERN_BIRTH_DATE);
        }
    };

    @Override
    public String generate(final PseudonimizationRecordContext pc) {
        String basis;

        basis = getBasis(pc);

        if (basis != null) {
            // The sector salt is already part of the basis here, unlike in the aggregating
            // generator.
            return wrap(formulas.left(formulas.md5(basis), 28));
        } else {
            return wrap("                            ");
        }

    }

    protected String getBasis(final PseudonimizationRecordContext pc) {
        String basis;
        String cNaam, cVoornaam, cGeboorte, cGeslacht_lom, cVoorl, cGeslacht;

        if (areMandatoryFieldsProvided(pc) && areRequiredFieldsValid(pc, scope)) {
            // Initials take precedence, and the first name is used only when the initials are
            // blank.
            cVoornaam = (!StringUtils.isBlank(pc.getInitials()) ? pc.getInitials() : pc.getFirstname());
            // A gender that is not provided is encoded as "9".
            cGeslacht_lom = (pc.isGenderProvided() ? normalizeGender(pc.getGender()) : "9");
            cNaam = formulas.allTrim(formulas.upper(pc.getName()));
            cGeboorte = null;
            DateFormat geboorteDateFormat = birthDateFormatKeeper.get();
            try {
                cGeboorte = geboorteDateFormat.format(pc.getBirthdateAsDate());
            } catch (ParseException pe) {
                // An unparsable birth date is replaced by the padding from formulas.space(8)
                // instead of failing.
                cGeboorte = alternateBirthdateHandling(pc);
            }

            cGeslacht = cGeslacht_lom;

            cVoorl = "";
            // The initial is the first character of the uppercased initials or first name, and is
            // used only when includeInitials is set.
            if (includeInitials && !StringUtils.isBlank(cVoornaam)) {
                cVoorl = formulas.left(
                        formulas.upper(cVoornaam), 1
                );
            }

            String cNormalizedNaam = formulas.lJust(formulas
                    .normalizeName(cNaam, cGeslacht), this.relevantNameCharacters);

            // Order is name part, birth date, gender, initial, then salt. For example, a man born
            // 1970-03-05 with initial J gives the name part, then "19700305", "1", "J", then the
            // salt.
            basis = cNormalizedNaam + cGeboorte + cGeslacht + cVoorl + this.sectorSalt;
        } else {
            basis = null;
        }
        return basis;
    }

    public boolean areMandatoryFieldsProvided(final PseudonimizationRecordContext pc) {
        // Gender is never mandatory. Initials or first name are required only when includeInitials
        // is set.
        return pc.isNameProvided() &&
                pc.isBirthdateProvided() &&
                (!includeInitials || (pc.isInitialsProvided() || pc.isFirstnameProvided()));
    }

    public boolean areRequiredFieldsValid(final PseudonimizationRecordContext pc, final PseudonimizationScope currentScope) {
        // With includeInitials, at least one of initials or first name must be both provided and
        // valid.
        boolean initialsValid = includeInitials ? ((pc.isInitialsProvided() && pc.isInitialsValid(currentScope)) || (pc
                .isFirstnameProvided() && pc.isFirstnameValid(currentScope))) : true;

        return pc.isNameValid(currentScope) &&
                initialsValid &&
                pc.isGenderValid(currentScope) &&
                pc.isBirthdateValid(currentScope);
    }

    public boolean isNameValid(final String name) {
        return !StringUtils.isBlank(name) && conversion.isValid(name);
    }

    public String normalizeGender(final String gender) {
        // Uses substring containment on a non-null argument, so "m" and "M" map to "1", and "v",
        // "V", "f" and "F" map to "2". Any other value is returned unchanged, so "x" stays "x".
        if ("1mM".contains(gender)) {
            return "1";
        } else if ("2vVFf".contains(gender)) {
            return "2";
        }
        return gender;
    }

    public boolean isGenderValid(final String gender) {
        // The trimmed value must be one character and normalise to 1, 2 or 9. For example, "F"
        // becomes "2" and passes, while "x" fails.
        return gender != null && (gender.trim().length() == 1) && "129".contains(normalizeGender(gender));
    }

    public boolean isInitialsValid(final String initials, final String firstname) {
        String cVoorl = initials;

        if (StringUtils.isBlank(cVoorl)) {
            // Falls back to the first name when the initials are blank.
            cVoorl = firstname;
        }

        return !StringUtils.isBlank(cVoorl) && conversion.isValid(cVoorl);
    }

    public String alternateBirthdateHandling(final PseudonimizationRecordContext pc) {
        return formulas.space(8);
    }

    public void setIncludeInitials(final boolean includeInitials) {
        this.includeInitials = includeInitials;
    }

    public void setRelevantNameCharacters(final int relevantNameCharacters) {
        this.relevantNameCharacters = relevantNameCharacters;
    }

    /**
     * Set the sector salt from paddingSuffixLength spaces.
     *
     * @param paddingSuffixLength
     */
    public void setPaddingSuffixLength(final int paddingSuffixLength) {
        // For example, 10 gives the same ten-space salt as the default.
        sectorSalt = formulas.space(paddingSuffixLength);
    }

}
