/*
 * Checked exception that carries no message or cause of its own.
 */
package GUI;

class WrongFileTypeException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public WrongFileTypeException(){
		super();
	}
	
}
