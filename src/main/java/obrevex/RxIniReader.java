package obrevex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxIniReader {

	// file name associated with the ini object
	private String						m_FileName;		
	// sections contained by the ini file
	private Hashtable<String,Hashtable<String,String>>	m_Sections;
	// properties outside of sectiones
	private Hashtable<String,String>		m_Props;

	// utility matcher object
	private Matcher 					match;	
	// pattern used by the matcher object
	private Pattern						sectionPat;

	// regular expression used for checking section names
	public static final String SECTION = "^\\[.+\\]";
	
	/** Creates a new instance of IniReader.
	 *	lines of the ini file, which start with any of the following characters:
	 *	1. ; 2. # 3. ' 4. // are considered comments and are handled by the class.
 	 *
	 * @param fileName fileName of the file to be loaded
	 */
	public RxIniReader( String fileName ) 
		throws Throwable
	{ 
		// some initialization
		m_Sections          = new Hashtable<String,Hashtable<String,String>>();
		m_Props 	        = new Hashtable<String,String>();
		m_FileName       = fileName;

		// check that file exists and you can read it
		File file = new File( fileName );
			
		// Unreadable files throw before parsing; any error during parsing is swallowed and leaves
		// what was read so far.
		if ( !file.exists() || !file.canRead() ) {
			System.err.println( "Romexis IniReader: Can't read " + file );
			throw new Exception();
		}
			
		try {
			// compile section regex pattern to detect section names
			sectionPat = Pattern.compile( SECTION );

			FileReader fr  = new FileReader( file );
			BufferedReader in = new BufferedReader( fr );
				
			String line;
			String section = "";
			boolean bSection = false;
			Hashtable<String,String> params = new Hashtable<String,String>();
// read all lines from the reader
			while (( line = in.readLine() ) != null ) {
// lines must be trimmed
				line = line.trim();

// detect section
				match = sectionPat.matcher( line );
				
				if (match.find()) {
					bSection = true;
					// A section is stored only if it has at least one parameter, so empty sections
					// are dropped and a repeated section name replaces the earlier one.
					if ( params != null && params.size() > 0 && m_Sections != null ) {
						m_Sections.put( section, params );
					}
					// The section name is the text between the first bracket and the last
					// character the pattern matched, which is the final closing bracket on the
					// line.
					section = line.substring( match.start() + 1, match.end() - 1 );
					params  = new Hashtable<String,String>();
				}
// check line for parameter and value, comments and separators are allowed				
				if ( line.indexOf( (int)'=' ) > 0 && 
					line.indexOf( ';' ) != 0 && 
					line.indexOf( '#' ) != 0 && 
					line.indexOf( '\'' ) != 0 &&
					line.indexOf( "//" ) != 0 )
				{
					String paramName  = line.substring( 0, line.indexOf( (int)'=' ) );					
					// Only the first '=' splits the line, so values may contain further '='
					// characters.
					String paramValue = line.substring( line.indexOf( (int)'=' ) + 1, line.length() );					
					paramName  = paramName.trim();
					paramValue = paramValue.trim();
					
					// Pairs before the first section header go to the top-level properties.
					if ( bSection ) {
						params.put( paramName, paramValue );
					}
					else {
						m_Props.put( paramName, paramValue );
					}
				}
			}
// last section
			if ( bSection && params.size() > 0 )	{
				m_Sections.put( section, params );
			}
			fr.close();
		} 
		catch ( Exception e ) {} 
	}

/**
* writes itself (parameters and sections) to an output stream provided
*
*/		
	public void printToStream( PrintStream out ) {		
// properties (name,value pairs) might be at the beginning of the file outside of sections
		Enumeration eSections = m_Sections.keys();		
		
// sort properties first
		TreeSet propSet = new TreeSet();
		propSet.addAll( m_Props.keySet() );
		
		String paramValue;		
		Iterator iterator = propSet.iterator();
		while ( iterator.hasNext() ) {
			String key = (String) iterator.next();
			paramValue = m_Props.get( key );
			
			out.println( key + " = " + paramValue );
		}
// leave a blank link after properties
		if ( m_Props.size() > 0 ) {
			out.println();
		}
		
// parse sections
		while ( eSections.hasMoreElements() ) {
			String key = (String) eSections.nextElement();
			out.println( "[" + key + "]" );
			
			Hashtable<String,String> params = m_Sections.get( key );				
			
// sort parameter/value pairs of each section
			TreeSet paramSet = new TreeSet();
			paramSet.addAll( params.keySet() );
			Iterator paramIterator = paramSet.iterator();
			while ( paramIterator.hasNext() ) {
				key = (String) paramIterator.next();
				paramValue = params.get( key );
				
				out.println( key + " = " + paramValue );
			}
			out.println();
		}		
	}
	
	public void printIni() {				
		printToStream( System.out );				
	}		
	
	public void saveIni( String fileName ) {				
		try {
			File out         = new File( fileName );
			FileOutputStream fos = new FileOutputStream( out );
			PrintStream ps   = new PrintStream( fos, true );	
			printToStream( ps );				
			fos.close();    
		}		
		catch ( Exception e ) {
			System.err.println( "IniReader: Can't write " + fileName + ": " + e );
		}
	}	

	public void saveIni() {				
		saveIni( m_FileName );				
	}
	
	/**
	 * A null section sets a top-level property; an unknown section is created holding just this
	 * parameter.
	 */
	public void setParameter( String section, String parameter, String value ) {
		if ( section == null ) {
			m_Props.remove( parameter );
			m_Props.put( parameter, value );
		}
		else {
			if ( m_Sections.get( section ) != null ) {
				Hashtable params = m_Sections.get( section );
				params.remove( parameter );
				params.put( parameter, value );
			}
			else {
				Hashtable param = new Hashtable();
				param.put(parameter, value);
				m_Sections.put(section, param);
			}
		}						
	}	
	
	/**
	 * Returns defaultValue whenever the section or parameter is absent.
	 */
	public String getParameter( String section, String parameter, String defaultValue ) {
		if ( section == null ) {
			if ( m_Props.get( parameter ) != null ) {
				return m_Props.get( parameter );
			}		
		}
		else {
			if ( m_Sections.get( section ) != null ) {
				Hashtable params = m_Sections.get( section );
				if ( params.get( parameter ) != null ) {
					return (String) params.get( parameter );
				}
			}
		}
		return defaultValue;
	}
}
