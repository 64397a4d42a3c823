/*
 * Pairs an integer index with a text string, both package-visible.
 */
package app.gl.overlay;

public class IndexedLabel 
{
	public IndexedLabel(int index, String text) 
	{
		this.index = index;
		this.text = text;
	}
	
	int     index = 0;
	String text = "";
}
