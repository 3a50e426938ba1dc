/*
 * Pairs a modifying Molecule with the sorted list of residue letters it applies to. Equality
 * compares the molecule's element code and then the residue lists position by position. The hash
 * is the molecule's real mass truncated to an int.
 */
package Molecules;

import java.util.ArrayList;
import java.util.Collections;

public class PostTranslationalModification {
	
	private ArrayList<Character> aas;
	private Molecule mod;
	
	/**
	 * The caller's list is sorted in place and stored by reference, so the caller sees it
	 * reordered. A list given later through setAas is stored unsorted.
	 */
	public PostTranslationalModification(ArrayList<Character> aas, Molecule mod){
		Collections.sort(aas);
		setAas(aas);
		setMod(mod);
	}

	public ArrayList<Character> getAas() {
		return aas;
	}

	public void setAas(ArrayList<Character> aas) {
		this.aas = aas;
	}

	public Molecule getMod() {
		return mod;
	}

	public void setMod(Molecule mod) {
		this.mod = mod;
	}

	/**
	 * The separator goes before every residue, so "," with [K, S] gives ",K,S" with a leading
	 * comma; an empty list gives "".
	 */
	public String getAminoAcidString(String separator) {
		StringBuilder sb = new StringBuilder();
		for(Character c : getAas()){
			sb.append(separator + c);
		}
		return sb.toString();
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder(getMod().getElementCode());
		for(Character aa : getAas()){
			sb.append(" @" + aa);
		}
		return sb.toString();
	}

	public int hashCode(){			
		return (int) this.mod.getRealMass();
	}

	public boolean equals(Object o){
		PostTranslationalModification ptm = (PostTranslationalModification) o;
		if(ptm.getMod().getElementCode().equals(getMod().getElementCode())){
			int thisSize = this.aas.size();
			int objSize = ptm.getAas().size();
			if(thisSize==objSize){
				for(int i=0;i<thisSize;i++){
					if(ptm.aas.get(i)!=this.aas.get(i)){
						return false;
					}
				}
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
}
