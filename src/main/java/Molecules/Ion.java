package Molecules;

import Central.IonType;

import Main.Settings;

public class Ion {
	private String sequence;
	private char type;
	private long mass;
	private int count;
	private String loss;
	private int massLoss;
	private int maxWaterLoss;
	private int maxAmineLoss;
	private double probability = -20.d;
	private boolean isLight = true ;

	/**
	 * Leaves sequence and loss null, so getIonSequence, getProbabilty and equals throw until the
	 * fields are set.
	 */
	public Ion(){}
	/**
	 * Creates a new Ion object
	 * @param sequence amino acid sequence of the ion
	 * @param type letter representation of the ion-fragment type
	 * @param count how many AAs the fragment contains
	 * @param mass
	 */
	public Ion(String sequence, char type, int count, long mass, boolean isLight) {
		this.sequence = sequence;
		this.type = type;
		this.count = count;
		this.mass = mass;
		this.isLight = isLight;
		// A single space is the "no loss yet" marker; loss labels are appended to it.
		this.loss = " ";
		this.massLoss = 0;
	}

	public String getSequence() {
		return sequence;
	}

	/**
	 * Returns the AA-sequence of this ion for easy access to the AA-sequence
	 * @return the ions AA-sequence as a string
	 */
	public String getIonSequence(){		
		IonType ionType = IonType.getIonType(type);
		
		if(ionType.isNTerminal()){
			// Returns the first count+1 characters. This throws if count+1 exceeds the sequence
			// length.
			return sequence.substring(0, count+1);

		}else if(ionType.isCTerminal()){
			int peplength = sequence.length();
			// Returns the last count+1 characters. Example: "PEPTIDE", count 2 gives "IDE".
			return sequence.substring(peplength - count - 1, peplength);
		}else{
			// Types that are neither N- nor C-terminal yield an empty string.
			return "";
		}
	}


	public char getType() {
		return type;
	}

	/**
	 * Returns the ion-type letter as an object of type IonType to avoid using Strings for ion types
	 * @return
	 */
	public IonType getIonType(){
		return IonType.getIonType(type);
	}

	public String getIonString(){
		return IonType.getIonString(type);
	}	
	
	public int getCount() {
		return count;
	}

	public long getMass() {
		return mass;
	}

	public String getLoss() {
		return loss;
	}

	public void setLoss(String loss) {
		this.loss = loss;
	}

	public int getMaxWaterLoss() {
		return maxWaterLoss;
	}

	public int getMaxAmineLoss() {
		return maxAmineLoss;
	}

	public void setMaxWaterLoss(int maxWaterLoss) {
		this.maxWaterLoss = maxWaterLoss;
	}

	public void setMaxAmineLoss(int maxAmineLoss) {
		this.maxAmineLoss = maxAmineLoss;
	}

	/**
	 * Makes a new ion based on this one, with the spectral precursor linker part lost
	 * @return Ion without the spectral precursor part
	 */
	public Ion specPrecloss(){
		// The copy starts with the probability marker unset, so its score is computed fresh with
		// the new loss.
		Ion newIon = new Ion(sequence, type, count, mass, isLight);
		// The label, nominal massLoss and exact mass must change together; the scoring rules read
		// both the label and massLoss.
		newIon.loss = loss + "-" + Settings.getCrosslinker().getSpecPrecLoss();
		newIon.massLoss = massLoss + Settings.getCrosslinker().getSpecPrecMassInt();
		// Loss limits are copied unchanged. Nothing in this class checks them against the number
		// of losses applied.
		newIon.maxWaterLoss = maxWaterLoss;
		newIon.maxAmineLoss = maxAmineLoss;
		newIon.mass -= Settings.getCrosslinker().getSpecPrecMass();
		return newIon;
	}
	
	
	/**
	 * Makes a new ion based on this one with the specific loss from the settings lost
	 * @return Ion without the specific loss
	 */
	public Ion specificloss(){
		Ion newIon = new Ion(sequence, type, count, mass, isLight);
		newIon.loss = loss + "-" + Settings.getSpecificLoss();
		newIon.massLoss = massLoss + Settings.getSpecificMassInt();
		newIon.maxWaterLoss = maxWaterLoss;
		newIon.maxAmineLoss = maxAmineLoss;
		newIon.mass -= Settings.getSpecificMass();
		return newIon;
	}

	/**
	 * Creates a new ion of the original ion but with the loss of a water molecule
	 * @return
	 */
	public Ion waterloss(){
		Ion newIon = new Ion(sequence, type, count, mass, isLight);
		newIon.loss = loss + "-H2O";
		newIon.massLoss = massLoss + 18;
		newIon.maxWaterLoss = maxWaterLoss;
		newIon.maxAmineLoss = maxAmineLoss;
		// Mass is stored as a long in units of 1e-8 (see getRealMass), so this subtracts
		// 18.01056466 while massLoss grows by the nominal 18.
		newIon.mass -= 1801056466L;
		return newIon;
	}

	/**
	 * Creates a new ion of the original ion but with the loss of am ammine (NH3)
	 * @return
	 */
	public Ion amineloss(){
		Ion newIon = new Ion(sequence, type, count, mass, isLight);
		newIon.loss = loss + "-NH3";
		newIon.massLoss = massLoss + 17;
		newIon.maxWaterLoss = maxWaterLoss;
		newIon.maxAmineLoss = maxAmineLoss;
		// In the same 1e-8 units this subtracts 17.02654909, while the nominal massLoss grows by
		// 17.
		newIon.mass -= 1702654909L;
		return newIon;
	}

	/**
	 * Makes a new ion based on this one with the incoming Molecule as a loss
	 * @param loss Molecule to be lost
	 * @return Ion without the given Molecule
	 */
	public Ion aaSpecificLoss(Molecule loss){
		Ion newIon = new Ion(sequence, type, count, mass, isLight);
		newIon.loss = this.loss + "-" + loss.getElementCode();
		// The nominal loss is the real mass rounded to the nearest integer.
		newIon.massLoss = massLoss + (int) Math.round(loss.getRealMass());
		newIon.maxWaterLoss = maxWaterLoss;
		newIon.maxAmineLoss = maxAmineLoss;
		newIon.mass -= loss.getMass();
		return newIon;
	}

	/**
	 * Gives the ion-score of this ion. Higher values reflect a higher importance; it is never below 0.
	 * @return ion-score, at least 0
	 */
	public double getProbabilty() {
		// -20 marks "not computed yet". calcProbability clamps to at least 0, so a computed score
		// never equals the marker and is cached for good; setLoss afterwards does not refresh it.
		if (probability == -20.){
			probability = calcProbability();}
		return probability;
	}

	private double calcProbability(){
		double score=1; 
		char nTerm, cTerm;
		// Reads the second and second-to-last characters of the sequence. A sequence too short for
		// either index gets '_', which matches no case below.
		try{ nTerm = this.sequence.charAt(1);}
		catch(StringIndexOutOfBoundsException e){
			nTerm = '_';}

		try{ cTerm = this.sequence.charAt(this.sequence.length()-2);}
		catch(StringIndexOutOfBoundsException e){
			cTerm = '_';}
		String nHalf, cHalf;
		// Types a, b and c split after count+1 residues and every other type splits count+1
		// residues from the end. This is the same cut site charAtPos uses. Example: "PEPTIDE", b,
		// count 2 gives "PEP" and "TIDE".
		if (this.type == 'a'|| this.type == 'b'|| this.type == 'c'){
			nHalf = this.sequence.substring(0, this.count+1);
			cHalf = this.sequence.substring(this.count+1, this.sequence.length());
		}
		else{
			nHalf = this.sequence.substring(0, this.sequence.length()-this.count-1);
			cHalf = this.sequence.substring(this.sequence.length()-this.count-1, this.sequence.length());
		}

		//rules of nTerminal
		switch(nTerm){
		case 'D':
			// A loss of exactly " " means no loss has been applied, because every loss method
			// appends "-" plus a label.
			if (this.loss.equals(" ")){
				if (this.type=='y'){score-=0.08;break;}
				if (this.type=='b'){score+=0.13;break;}}
			break;
		case 'E':
			if (this.loss.equals(" ")){
				if (this.type=='y'){score-=0.2;break;}
				if (this.type=='b'){score-=1.06;break;}}
			else if (this.loss.contains("H2O") && this.type=='b'){score+=1.1;break;}
			break;
		case 'G':
			if (this.loss.equals(" ")){
				if (this.type=='y'){score-=0.02;break;}
				if (this.type=='b'){score+=0.11;break;}}
			break;
		case 'M':
			if (this.loss.equals(" ") && this.type=='y'){score+=0.12;break;}
			break;
		case 'P':
			if (this.loss.equals(" ")){
				if (this.type=='y'){score+=0.19;break;}
				if (this.type=='b'){score+=0.69;break;}}
			break;
		case 'Q':
			if (this.loss.equals(" ")){ 
				if (this.type=='y'){score-=0.1;break;}
				if (this.type=='b'){score-=0.81;break;}}
			else if (this.loss.contains("NH3") && this.type=='b'){score+=1.01;break;}
			break;
		case 'T':
			if (this.loss.equals(" ")){ 
				if(this.type=='y'){score+=0.1;break;}
				if(this.type=='b'){score+=0.07;break;}}
			break;
		case 'W':
			if (this.loss.contains("NH3") &&  this.type=='b'){score+=0.7;break;}	
			break;
		}
		
		//rules of cTerminal
		switch(cTerm){
		case 'F':
			if(this.loss.equals(" ") && this.type=='b'){score+=0.12;break;}
			break;
		case 'H':
			if(this.loss.equals(" ") && this.type=='b'){score-=0.3;break;}
			break;
		case 'K':
			if(this.loss.equals(" ")){
				if(this.type=='y'){score+=0.12;break;}
				if(this.type=='b'){score-=0.49;break;}}
			break;
		case 'R':
			if(this.loss.equals(" ")){ 
				if(this.type=='y'){score+=0.5;break;}
				if(this.type=='b'){score-=0.5;break;}}
		break;
		}

		
		// massLoss is 0 only when no loss of nonzero nominal mass has been applied, so these rules
		// score only unmodified ions.
		if (this.type=='y' && this.massLoss==0){
			if (countChar(cHalf, 'H')>0){score+=0.81;}
			if (countChar(cHalf, 'K')>0){score+=0.67;}
			if (countChar(nHalf, 'H')>0){score+=0.78;}
			if (countChar(nHalf, 'K')>0){score+=0.39;}
			if (countChar(cHalf, 'R')>0){score+=0.36;}
			switch(countChar(nHalf, 'P')){
			case 0: break;
			case 1: score-=0.33; break;
			case 2: score-=0.59; break;
			default: score-=0.54;}
			switch(countChar(cHalf, 'Q')){
			case 0: break;
			case 1: score-=0.20; break;
			default: score-=0.48;}
			switch(countChar(cHalf, 'A')){
			case 0: break;
			case 1: score-=0.06; break;
			case 2: score-=0.20; break;
			default: score-=0.35;}
			switch(countChar(cHalf, 'I')){
			case 0: break;
			case 1: score-=0.10; break;
			case 2: score-=0.17; break;
			default: score-=0.24;}
			switch(countChar(cHalf, 'L')){
			case 0: break;
			case 1: score-=0.10; break;
			case 2: score-=0.17; break;
			default: score-=0.24;}
			switch(countChar(cHalf, 'N')){
			case 0: break;
			case 1: score+=0.12; break;
			default: score+=0.22;}
			
		}
		//rules for b with no precursor losses
		if (this.type=='b' && this.massLoss==0){
			if (countChar(nHalf, 'H')>0){score+=1.23;}
			if (countChar(nHalf, 'K')>0){score+=0.61;}
			if (countChar(nHalf, 'R')>0){score+=0.55;}
			if (countChar(nHalf, 'T')==1){score-=0.1;}
			if (countChar(cHalf, 'I')>2){score-=0.1;}
			if (countChar(cHalf, 'L')>2){score-=0.1;}
			switch(countChar(nHalf, 'I')){
			case 0: break;
			case 1: score+=0.30; break;
			case 2: score+=0.48; break;
			default: score+=0.73;}

			switch(countChar(nHalf, 'L')){
			case 0: break;
			case 1: score+=0.30; break;
			case 2: score+=0.48; break;
			default: score+=0.73;}

			switch(countChar(nHalf, 'A')){
			case 0: break;
			case 1: score+=0.19; break;
			case 2: score+=0.34; break;
			case 3: score+=0.50; break;
			default: score+=0.60;}

			switch(countChar(cHalf, 'Q')){
			case 0: break;
			case 1: score-=0.11; break;
			default: score-=0.28;}
			switch(countChar(nHalf, 'P')){
			case 1: score-=0.14; break;
			case 2: score-=0.10; break;
			default: break;}

		}
		//rules for b with NH3 losses
		if (this.type=='b' && this.loss.contains("NH3")){

			switch(countChar(nHalf, 'N')){
			case 0: break;
			case 1: score+=0.46; break;
			default: score+=0.74;}
			switch(countChar(cHalf, 'P')){
			case 0: break;
			case 1: score+=0.10; break;
			default: score+=0.45; }
			if (countChar(nHalf, 'Q')>1){score+=0.26;}
			if (countChar(cHalf, 'R')>0){score+=0.25;}
			if (countChar(nHalf, 'F')>1){score+=0.21;}
			switch(countChar(nHalf, 'P')){
			case 1: score-=0.16; break;
			case 2: score-=0.16; break;
			default: break;}
			if(countChar(nHalf, 'P')==1){
				score-=0.16;}
			if(countChar(nHalf, 'P')==2){
				score-=0.16;}
		}		
		//further rules for b with NH3 losses
		if (this.type=='b' && this.loss.contains("NH3")){

			if (countChar(nHalf, 'H')>1){score+=0.48;}
			switch(countChar(nHalf, 'T')){
			case 0: break;
			case 1: score+=0.20; break;
			case 2: score+=0.33; break;
			default: score+=0.25;}			
			switch(countChar(nHalf, 'G')){
			case 0: break;
			case 1: break;
			case 2: score+=0.15; break;
			default: score+=0.22;}
			if(countChar(cHalf, 'H')>0){score+=0.19;}
			switch(countChar(nHalf, 'P')){
			case 1: score-=0.14; break;
			case 2: score-=0.14; break;
			default: break;}
		}
//positional rules
		if (this.massLoss==0){
			char pos;
			//positional rules: 3 downstream
			pos = charAtPos(this.sequence, -3);
			switch(pos){
			case 'G':if(this.type=='b'){score-=0.67; break;}
			if(this.type=='y'){score-=0.46; break;}
			break;
			case 'P':if(this.type=='y'){score-=0.48; break;}
			break;
			case 'S':if(this.type=='b'){score-=0.63; break;}
			if(this.type=='y'){score-=0.41; break;}
			break;
			case 'T':if(this.type=='b'){score-=0.59; break;}
			if(this.type=='y'){score-=0.44; break;}
			break;
			case 'Y':if(this.type=='y'){score-=0.46; break;}
			break;
			default: break;}

			//positional rules: 2 downstream
			pos = charAtPos(this.sequence, -2);
			switch(pos){
			case 'A':if(this.type=='b'){score+=0.32; break;}
			if(this.type=='y'){score+=0.24; break;}
			break;
			case 'I':if(this.type=='y'){score+=0.50; break;}
			if(this.type=='b'){score+=0.43; break;}
			break;
			case 'L':if(this.type=='b'){score+=0.50; break;}
			if(this.type=='y'){score+=0.43; break;}
			break;
			case 'V':if(this.type=='b'){score+=0.36; break;}
			if(this.type=='y'){score+=0.26; break;}
			break;
			case 'W':if(this.type=='b'){score+=0.37; break;}
			if(this.type=='y'){score+=0.33; break;}
			break;
				default: break;}

			//positional rules: 1 downstream
			pos = charAtPos(this.sequence, -1);
			switch(pos){
			case 'D':if(this.type=='y'){score-=0.40; break;}
			break;
			case 'G':if(this.type=='y'){score-=1.24; break;}
			if(this.type=='b'){score-=0.82; break;}
			break;
			case 'I':if(this.type=='b'){score+=0.57; break;}
			break;
			case 'L':if(this.type=='y'){score+=0.68; break;}
			if(this.type=='b'){score+=0.57; break;}
			break;
			case 'N':if(this.type=='y'){score-=0.64; break;}
			break;
			case 'P':if(this.type=='y'){score-=1.08; break;}
			if(this.type=='b'){score-=1.07; break;}
			break;
			case 'S':if(this.type=='y'){score-=0.67; break;}
			if(this.type=='b'){score-=0.58; break;}
			break;
			case 'V':if(this.type=='y'){score+=0.79; break;}
			if(this.type=='b'){score+=0.69; break;}
			break;

			// This is the last case and has no break. Any case added after it must end the
			// previous one with a break, or W would fall through.
			case 'W':if(this.type=='b'){score+=0.25; break;}
			}

			//positional rules: 1 next
			pos = charAtPos(this.sequence, 1);
			switch(pos){
			case 'G':if(this.type=='y'){score+=0.44; break;}
			break;
			case 'H':if(this.type=='b'){score-=0.72; break;}
			break;
			case 'P':if(this.type=='y'){score+=1.52; break;}
			if(this.type=='b'){score+=1.37; break;}
			break;
			// Same as above: a case added after R would be reached by fall-through.
			case 'R':if(this.type=='b'){score-=0.98; break;}
			}

			//positional rules: 2 next
			pos = charAtPos(this.sequence, 2);
			switch(pos){
			case 'H':if(this.type=='b'){score-=0.64; break;}
			break;
			case 'K':if(this.type=='b'){score-=0.58; break;}
			break;
			case 'P':if(this.type=='y'){score+=0.57; break;}
			if(this.type=='b'){score+=0.78; break;}
			}

			//positional rules: 3 next
			pos = charAtPos(this.sequence, 3);
			switch(pos){
			case 'H':if(this.type=='y'){score+=0.45; break;}
			break;
			case 'P':if(this.type=='b'){score+=0.24; break;}
			}
		}



		// The score may go negative through the penalties above, so it is clamped to 0.
		if (score<0){score=0;}
		return score;
	}

	/**
	 * retrieves a certain AA at a certain distance from the type-dependent cut site
	 * Negative indices count back from the cut site, positive ones (and 0) start at the first AA after it.
	 * @param pos position relative to the cut site. So pos = -1 would return the last AA before the cut site
	 * @return The AA at the specified position. If position is out of bounds returns '(whitespace)'
	 */
	private char charAtPos(String seq, int pos){
		// Positions outside the usable range return a space, which matches no rule.
		char aa = ' ';
		// Shifts positive positions down so that +1 and 0 both address the first residue after the
		// cut.
		if (pos>0){
			pos--;
		}
		
		int c;
		if (this.type == 'a'|| this.type == 'b'|| this.type == 'c'){
			c = this.count+1;
		}
		else{
			c = this.sequence.length()-this.count-1;
		}

		// The bounds check excludes index 0 and the last index of seq, so the first and last
		// characters are never returned. Example: b, count 2, c = 3, so pos -1 reads index 2 and
		// pos +1 reads index 3.
		if (c+pos < seq.length()-1 && c+pos > 0){
			aa = seq.charAt(c+pos);
		}

		return aa;
	}

	private int countChar(String seq, char aa){
		int num = 0;
		for (int i = 0; i<seq.length(); i++){
			if (seq.charAt(i) == aa){
				num++;}
		}
		return num;
	}

	/**
	 * Compares an object with this ion.
	 * @param ion Object to compare this ion to.
	 * @return True if sequence, type, count, mass and loss (as String) of the two ions are the same
	 */	
	public boolean equals(Ion ion){
		// Takes an Ion, not Object, so it is used only when the argument's static type is Ion.
		// isLight and massLoss are not compared, and a null argument throws.
		if (this.sequence.equals(ion.sequence)
				&& this.count==ion.count
				&& this.type==ion.type
				&& this.loss.equals(ion.loss) && this.mass == ion.mass){
			return true;
		}return false;
	}

	public int getMassLoss(){
		return this.massLoss;
	}

	public double getRealMass(){
		double real = mass;
		// Converts the fixed-point long to a double. Example: 1801056466 becomes 18.01056466.
		real = real/100000000.d;
		return real;
	}

	public String toString(){
		// Example output: "b 2 -H2O 18.01056466" style, with the loss label directly after the
		// count.
		return String.format("%s %s%s %s", this.type, this.count, this.loss, this.getRealMass());
	}
	public boolean isLight() {
		return isLight;
	}
	public void setLight(boolean isLight) {
		this.isLight = isLight;
	}
	
	
}
