package com.norvefen.globalprotect.util;

/**
 * Splits a string into tokens separated by one or more delimiter characters.
 */
public class DelimitedTokenizer {
	
	/**
	 * Kept across calls, so each nextToken resumes where the previous one stopped: "a,,b" with ","
	 * yields "a", "b", then null.
	 */
	private String input;
	private String delimiters;
	private int position;
	
	/**
	 * input must not be null, because nextToken calls input.length(). An empty delimiter list
	 * makes the whole input a single token.
	 */
	public DelimitedTokenizer(String input, String delimiterList) 
	{
		this.input = input;
		this.delimiters = delimiterList;
		this.position = 0;
	}
	
	/*
	 * Returns the next token, or null when no token is left.
	 * 
	 *  The parser is a small state machine: 0 is the starting state, 1 skips
	 *  leading delimiters and 2 collects token characters until the next delimiter.
	 */
    public String nextToken () 
    {
    	  	
    	  // Set the parser to the «starting» state 
    	  
    	  int parserState 		= 0;
    	  // -1 means no token character has been seen yet. At the end of input it decides between
    	  // returning the remaining text and returning null.
    	  int firstTokenChar 	= -1;
    	  boolean lastCharDelim;

    	  while (position < input.length()) 
    	  {
    		  
    		  Character nextCharacter = input.charAt(position);
    		  lastCharDelim   		  = false;

    		  if(-1 != delimiters.indexOf(nextCharacter))
    		  {  
    		      lastCharDelim = true;  
    		  }

    		  // The state machine table drives the parsing processes
    		  
    		  switch (parserState) 
    		  {
    		      case 0:
    		    	  
    		    	  if (lastCharDelim)
    		    	  {
    		    	      parserState = 1;    // In the «first delimiter» state
    		    	      break;
    		    	  }
    		    	  else 
    		    	  {
    		    	      parserState = 2;     // In the «first token character» state
 	                      firstTokenChar = position;	
 	                      break;
    		    	  }
    		      case 1:
    		    	  
    		    	  if (lastCharDelim)
    		    	  {
    		    		  parserState = 1; // Stay in the «first delimiter» state
    		    		  break;
    		    	  }
    		    	  
    		    	  else
    		    	  {
    		    		  parserState = 2;     // In the «first token character» state
    		    		  firstTokenChar = position;
                          break;
    		    	  }
    		      case 2:
    		    	  
    		      	if (lastCharDelim) 
    		    	{
    		    		// Return token that we have accumulated
    		    		return input.substring(firstTokenChar, position);
    		    	}
                }
    		    // Not reached when a token is returned, so the ending delimiter stays at position
    		    // and the next call skips it from state 0.
    		    position++;
    		
    	    }
       	
		// End of input terminates the token
		if(firstTokenChar != -1)
			return input.substring(firstTokenChar);
		else
		return null; 
    }
}
