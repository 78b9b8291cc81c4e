package ants.move.ejb;

public class Jsp1Bean
{
    private String sample;
  
    /**
     * Starts non-null, and setSample ignores null, so getSample never returns null.
     */
    public Jsp1Bean()
    {
        sample="Start value";
    }
  
    public String
    getSample()
    {
        return sample;
    }
  
    /**
     *  Example property setter: value is not set if 
     *  <CODE>newValue == null</CODE>
     */
    public void
    setSample(String newValue)
    {
        if (newValue != null)
            sample = newValue;
    }
}
