/*
 * Describes a cross-linking reagent as a Molecule extended with two site specificities, a maximum
 * spanning distance, per-site fragment lists, dead-end products, reporter molecules and two
 * neutral losses. Constructors fill the light form, and setHeavyLinker adds the heavy fragment
 * lists and marks the linker isotopically coded. After that, getModSite and getEssentialModSite
 * calls with isLight false return the heavy lists. The search-mode checks count fragments flagged
 * essential on each site. Dead-end molecules are read from a space- or semicolon-separated string
 * and written back joined with semicolons.
 */
package Molecules;

import Central.Core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CrossLinker extends Molecule {

    private String          specificity1;
    private String          specificity2;
    private double          maximumDistance;
    /**
     * Both losses start as Molecule objects rather than null, so their getters can run before any
     * setter has been called.
     */
    private Molecule        specificPrecLoss      = new Molecule("");
    private Molecule        constantNeutralLoss   = new Molecule("");
    private ArrayList<Molecule>          deadEndMolecule       = new ArrayList<>();                        // List of dead
                                                                                       // end modification
    private ArrayList<Molecule>          reporterArrayList     = new ArrayList<>();
    /**
     * Light fragments for each reactive site; modSiteHeavy1 and modSiteHeavy2 hold the heavy
     * form's fragments and stay empty until setHeavyLinker or their setters fill them.
     */
    private ArrayList<CrossLinkFragment> modSite1              = new ArrayList<>();
    private ArrayList<CrossLinkFragment> modSite2              = new ArrayList<>();
    private ArrayList<CrossLinkFragment> modSiteHeavy1         = new ArrayList<>();
    private ArrayList<CrossLinkFragment> modSiteHeavy2         = new ArrayList<>();

    public CrossLinker(String name, double mass)
    {
        super(mass);
        setName(name);
    }

    /**
     * The copy gets new list containers, so adding or removing entries leaves the source
     * untouched, but the fragment and molecule objects inside, and both loss molecules, are shared
     * with the source.
     */
    public CrossLinker(CrossLinker xl)
    {
        this.name = xl.name;
        setElementCode(xl.elementCode);
        this.mass = xl.mass;
        this.setHeavyCode(xl.heavyCode);
        this.heavyMass = xl.heavyMass;
        this.specificity1 = xl.specificity1;
        this.specificity2 = xl.specificity2;
        this.setLight(xl.isLight());
        this.setIsotopicallyCoded(xl.isIsotopicallyCoded());
        this.retentionDiff = xl.retentionDiff;
        this.maximumDistance = xl.maximumDistance;
        this.specificPrecLoss = xl.specificPrecLoss;
        constantNeutralLoss = xl.constantNeutralLoss;
        deadEndMolecule = new ArrayList<>(xl.deadEndMolecule);
        reporterArrayList = new ArrayList<>(xl.reporterArrayList);
        modSite1 = new ArrayList<>(xl.modSite1);
        modSite2 = new ArrayList<>(xl.modSite2);
        modSiteHeavy1 = new ArrayList<>(xl.modSiteHeavy1);
        modSiteHeavy2 = new ArrayList<>(xl.modSiteHeavy2);
    }

    /**
     * Unlike setModSite1 and setModSite2, this constructor stores the caller's lists by reference;
     * it clears the heavy code and sets the retention difference to 0.
     */
    public CrossLinker(String name, String elementCode, String specificity1, String specificity2, double maximumDistance, ArrayList<CrossLinkFragment> modSite1, ArrayList<CrossLinkFragment> modSite2)
    {
        this.name = name;
        setElementCode(elementCode);
        this.specificity1 = specificity1;
        this.specificity2 = specificity2;
        this.modSite1 = modSite1;
        this.modSite2 = modSite2;
        heavyCode = "";
        retentionDiff = 0;
        this.maximumDistance = maximumDistance;
    }

    /**
     * Stores the heavy lists by reference and sets the isotopically coded flag, which makes
     * toSettingsString print the heavy form as well.
     */
    public void setHeavyLinker(String heavyCode, int retentionDiff, ArrayList<CrossLinkFragment> modSite1, ArrayList<CrossLinkFragment> modSite2)
    {
        setHeavyCode(heavyCode);
        this.retentionDiff = retentionDiff;
        modSiteHeavy1 = modSite1;
        modSiteHeavy2 = modSite2;
        setIsotopicallyCoded(true);
    }

    public double getMaximumDistance()
    {
        return maximumDistance;
    }

    public void setSpecificity1(String spec)
    {
        specificity1 = spec;
    }

    public void setSpecificity2(String spec)
    {
        specificity2 = spec;
    }

    public void setMaxDist(double maxDist)
    {
        maximumDistance = maxDist;
    }

    public void setModSite1(ArrayList<CrossLinkFragment> modSite)
    {
        // Copies the list so later changes to the caller's list do not alter this linker.
        modSite1 = new ArrayList<>(modSite);
    }

    public void setModSite2(ArrayList<CrossLinkFragment> modSite)
    {
        modSite2 = new ArrayList<>(modSite);
    }

    public void setModSiteHeavy1(ArrayList<CrossLinkFragment> modSite)
    {
        modSiteHeavy1 = new ArrayList<>(modSite);
    }

    public void setModSiteHeavy2(ArrayList<CrossLinkFragment> modSite)
    {
        modSiteHeavy2 = new ArrayList<>(modSite);
    }

    public String getSpecificity1()
    {
        return specificity1;
    }

    public String getSpecificity2()
    {
        return specificity2;
    }

    @Override
    public int getRetentionDiff()
    {
        return (retentionDiff);
    }

    // StavroX scoring applies only when neither site has an essential fragment
    public boolean useStavroXScoring()
    {
        // Empty site lists have no essential fragment, so a linker with no fragments at all yields
        // true.
        for (CrossLinkFragment mod : modSite1) {
            if (mod.isEssential()) return false;
        }
        for (CrossLinkFragment mod : modSite2) {
            if (mod.isEssential()) return false;
        }
        return true;
    }

    /**
     * True only when both sites carry at least one essential fragment; for example, one essential
     * fragment on site 1 and none on site 2 gives false.
     */
    public boolean allowRISEMode()
    {
        int num1 = 0;
        int num2 = 0;
        for (CrossLinkFragment mod : modSite1) {
            if (mod.isEssential()) num1++;
        }
        for (CrossLinkFragment mod : modSite2) {
            if (mod.isEssential()) num2++;
        }
        if (num1 > 0 && num2 > 0) return true;
        return false;
    }

    /**
     * True when either site alone carries two or more essential fragments; one essential fragment
     * on each site gives false.
     */
    public boolean allowProteomeWideMode()
    {
        int num;
        num = 0;
        for (CrossLinkFragment mod : modSite1) {
            if (mod.isEssential()) num++;
        }
        if (num>1) return true;
        // The counter is reset so that site 1's count does not carry into the test for site 2.
        num=0;
        for (CrossLinkFragment mod : modSite2) {
            if (mod.isEssential()) num++;
        }
        if (num > 1) return true;
        return false;
    }

    /**
     * Builds a new filtered list on each call, taking modSite1 for the light form and
     * modSiteHeavy1 for the heavy form; the result is empty if nothing is essential.
     */
    public ArrayList<CrossLinkFragment> getEssentialModSite1(boolean isLight)
    { 
        ArrayList<CrossLinkFragment> essentialModSite;
        if (isLight) {
            essentialModSite = new ArrayList<>();
            for (CrossLinkFragment fragment : modSite1) {
                if (fragment.isEssential()) essentialModSite.add(fragment);
            }
            return essentialModSite;
        }
        else
        {
            essentialModSite = new ArrayList<>();
            for (CrossLinkFragment fragment : modSiteHeavy1) {
                if (fragment.isEssential()) essentialModSite.add(fragment);
            }
            return essentialModSite;
        }
    }

    public ArrayList<CrossLinkFragment> getEssentialModSite2(boolean isLight)
    { 
        ArrayList<CrossLinkFragment> essentialModSite;
        if (isLight) {
            essentialModSite = new ArrayList<>();
            for (CrossLinkFragment fragment : modSite2) {
                if (fragment.isEssential()) essentialModSite.add(fragment);
            }
            return essentialModSite;
        }
        else
        {
            essentialModSite = new ArrayList<>();
            for (CrossLinkFragment fragment : modSiteHeavy2) {
                if (fragment.isEssential()) essentialModSite.add(fragment);
            }
            return essentialModSite;
        }
    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes this linker.
     */
    public ArrayList<CrossLinkFragment> getModSite1(boolean isLight)
    {
        if (isLight) return modSite1;
        else return modSiteHeavy1;
    }

    public ArrayList<CrossLinkFragment> getModSite2(boolean isLight)
    {
        if (isLight) return modSite2;
        else return modSiteHeavy2;
    }

    public ArrayList<Molecule> getDeadEndMolecule()
    {
        return deadEndMolecule;
    }

    /**
     * Tokens are split on spaces or semicolons and collected in a HashSet, so duplicates under
     * Molecule's equals and hashCode are dropped and input order is not kept.
     */
    public void setDeadEndMolecule(String deadEndCSVString)
    {
        Set<Molecule> deadEndSet = new HashSet<>();
        try {
            String[] dataArray = deadEndCSVString.split("[ ;]");
            for (String deadEnd : dataArray) {
                // Consecutive separators produce empty tokens, and those are skipped.
                if (!deadEnd.isEmpty()) deadEndSet.add(new Molecule(deadEnd));
            }
        } catch (Exception e) {
            // Any exception, such as a null input string or a Molecule constructor that throws,
            // replaces the whole list with a single H2O dead end.
            deadEndMolecule = new ArrayList<>();
            deadEndMolecule.add(new Molecule("H2O"));
            return;
        }
        deadEndMolecule = new ArrayList<>(deadEndSet);
    }

    public String getDeadEndCSVString()
    {
        String result = "";
        for (Molecule deadEnd : deadEndMolecule) {
            // Every entry gets a trailing semicolon, so two entries produce "H2O;NH3;" before the
            // last character is cut.
            result += deadEnd.getElementCode() + ";";
        }
        try {
            // With an empty list this calls substring(0, -1), which throws; the empty catch then
            // leaves the result as the empty string.
            result = result.substring(0, result.length() - 1);
        } catch (Exception e) {
        }
        return result;
    }

    public ArrayList<Molecule> getReporterArrayList()
    {
        return reporterArrayList;
    }

    public void setReporterArrayList(ArrayList<Molecule> reporterArrayList)
    {
        this.reporterArrayList = reporterArrayList;
    }

    public void setCNL(String constantNeutralLoss)
    {
        this.constantNeutralLoss = new Molecule(constantNeutralLoss);
    }

    /**
     * Returns the loss's real mass as a double, while getConstantNeutralLoss returns its element
     * code.
     */
    public double getCNL()
    {
        return constantNeutralLoss.getRealMass();
    }

    public String getConstantNeutralLoss()
    {
        return constantNeutralLoss.getElementCode();
    }

    public long getSpecPrecMass()
    {
        return specificPrecLoss.getMass();
    }

    public int getSpecPrecMassInt()
    {
        // Divides the long mass by 1e8 and rounds to the nearest int; for example, 1,800,000,000
        // gives 18.
        return (int) Math.round(getSpecPrecMass()/1e8) ;
    }

    
    public void setSpecPrecLoss(String specificLoss)
    {
        this.specificPrecLoss = new Molecule(specificLoss);
    }

    public String getSpecPrecLoss()
    {
        return specificPrecLoss.getElementCode();
    }

    public Molecule getSpecificPrecLoss()
    {
        return specificPrecLoss;
    }

    public void setSpecificPrecLoss(Molecule specificPrecLoss)
    {
        this.specificPrecLoss = specificPrecLoss;
    }

    @Override
    public String toString()
    {
        // Fields come from the currently selected light or heavy form and are separated by
        // semicolons.
        return String.format("%s;%s;%s;%s;%s", getRealMass(isLight()), getName(isLight()), getElementCode(isLight()), getSpecificity1(), getSpecificity2());
    }

    public String toSettingsString()
    {
        // When isotopically coded, the heavy form's name, its mass to two decimals and its
        // composition follow a "<br>" marker; the specificities are printed only once.
        if (isIsotopicallyCoded())
            return String.format("%s Mass=%s Composition=%s\n  Site1=%s\n Site2=%s\n<br>%s Mass=%s Composition=%s\n ", getName(true), Core.doubleToString(getRealMass(true), 2), getElementCode(true), getSpecificity1(), getSpecificity2(), getName(false), Core.doubleToString(getRealMass(false), 2),getElementCode(false));
        else
            return String.format("%s Mass=%s Composition=%s\n  Site1=%s\n Site2=%s\n", getName(true), Core.doubleToString(getRealMass(true), 2), getElementCode(true), getSpecificity1(), getSpecificity2());
    }
}
