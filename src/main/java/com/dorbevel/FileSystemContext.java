/*
 * Implements a JNDI naming context on a directory tree under root, where a name becomes a path by
 * turning each '/' into the platform separator. Binding writes a file or directory through
 * createEntry. Lookup returns a new context for a directory and passes any other entry through
 * resolveFile, which returns the File itself by default. Subclasses can change those results by
 * overriding createSubContext, resolveFile and createEntry. The same files also serve as a
 * LongStore, with values kept as modification times, and as a ResourceLocator returning file URLs;
 * resolveContext opens siblings of root.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * Context for accessing the file system.
 * Missing parent directories are created when binding, and lookups check the
 * casing of names when the file separator is not '/'.
 */
public class FileSystemContext
extends ContextBase2
implements ResourceLocator, LongStore, ContextResolver
{
    /**
     * Computed once at class load; true wherever the separator is not '/', and only then does
     * lookup compare name casing.
     */
    private final static boolean caseInsensitiveFs = isBackslashSeparator();
    
    protected File root;
    /**
     * May be null; subcontexts receive a copy of it, and getEnvironment returns a copy or an empty
     * table.
     */
    protected Map environment;
    protected boolean createMissingDirs;
    protected boolean checkCasing;
    
    
    private final static boolean isBackslashSeparator()
    {
        boolean backslash = false;

	if( File.separatorChar!='/' )
	{
	    backslash = true;
	}
	
	return backslash;
    }
    
    public void close()
    {
    }
        
    public java.lang.Object addToEnvironment( String name, java.lang.Object value )
    {
        return environment.put( name, value );
    }
    
    public java.lang.Object removeFromEnvironment( String name )
    {
        return environment.remove( name );
    }
    
    public java.util.Hashtable getEnvironment()
    {
        return environment==null ? new Hashtable() : new Hashtable( environment );
    }
    
    /**
     * Parents are prepared before the existence check, so missing directories can be created even
     * when the bind then fails as already bound.
     */
    public void bind( String name, Object object )
    throws NamingException
    {
        prepareTarget( name, false );
        
        bindFile( name, object, toFile( name ) );
    }
    
    /**
     * An IOException becomes a NamingException keeping only the message text.
     */
    public void bindFile( String name, Object object, File file )
    throws NamingException
    {
        if( file.exists() )
            throw new NameAlreadyBoundException( file.toString() );
            
        try {
            createEntry( file, object );
        }
        catch( IOException e )
        {
            throw new NamingException( "IO Error: "+e.getMessage() );
        }
    }
    
    public void rebind( String name, Object object )
    throws NamingException
    {
        prepareTarget( name, false );
        
        File file = toFile( name );
        // The result is ignored; if the delete fails, bindFile reports NameAlreadyBoundException.
        file.delete();
        bindFile( name, object, file );
    }
    
    public void unbind( String name )
    throws NamingException
    {
        File file = toFile( name );
        
        if( !file.exists() )
            throw new NameNotFoundException( name );
            
            // File.delete removes a directory only when it is empty, so binding a non-empty
            // directory ends here with a NamingException.
            if( !file.delete() )
                throw new NamingException( "Unable to remove "+name );
    }
    
    /**
     * Moves by copying the bytes and then deleting the source, so only plain files can be renamed;
     * a directory source fails when it is opened and surfaces as an IO error.
     */
    public void rename( String oldName, String newName )
    throws NamingException
    {
        if( oldName.equals( newName ) )
            return;
            
        try
        {
            // This runs before the existence checks, so the new name's parent directories may be
            // created even when the rename then fails.
            prepareTarget( newName, false );
                 
            File source = toFile( oldName );
            File target = toFile( newName );
            
            if( !source.exists() )
                throw new NameNotFoundException( source.toString() );
                
            if( target.exists() )
                throw new NameAlreadyBoundException( target.toString() );
                
            InputStream in = new FileInputStream( source );
            try
            {
                OutputStream out = new FileOutputStream( target );
                try
                {
                    IOUtils.copyStream( in, out );
                }
                finally
                {
                    // Both streams are closed in nested finally blocks even when the copy throws,
                    // and errors while closing are ignored.
                    try
                    {
                        out.close();
                    }
                    catch( IOException e )
                    {}
                }
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch( IOException e )
                {}
            }
            
            // The source is removed only after the copy completed; if this delete fails, both
            // files remain.
            if( !source.delete() )
                throw new NamingException( "Unable to remove "+oldName );
        }
        catch( IOException e )
        {
            throw new NamingException( "IO Error: "+e.getMessage() );
        }
    }    
    
    /**
     * The checks run in order: a missing entry gives NameNotFoundException, a plain file gives
     * NotContextException, and any children give ContextNotEmptyException.
     */
    public void destroySubcontext( String name )
    throws NamingException
    {
        File entry = toFile( name );
        
        if( !entry.exists() )
            throw new NameNotFoundException( name );
            
        if( !entry.isDirectory() )
            throw new NotContextException( name );
            
        String[] files = entry.list();
        
        if( files!=null && files.length>0 )
            throw new ContextNotEmptyException( name );
            
        if( !entry.delete() )
            throw new NamingException( "Directory removal failed" );
    }
    
    public Context createSubcontext( String name )
    throws NamingException
    {
        File entry = toFile( name );
        
        if( entry.exists() )
            throw new NameAlreadyBoundException( name );
            
        // With mkdir true this also creates the directory itself, so the mkdir below normally
        // returns false.
        prepareTarget( name, true );
        
        if( !entry.mkdir() )
        {
            if( !entry.exists() ) // mkdir() also fails when the directory is already there
            {
                throw new NamingException( "Unable to create directory" );
            }
        }
        
        try
        {
            // The canonical path gives the subcontext an absolute, normalized root, which equals()
            // and hashCode() depend on.
            return createSubContext( entry.getCanonicalFile() );
        }
        catch( IOException e )
        {                
            throw new NamingException( "IO error: "+e.getMessage() );
        }
    }
    
    protected Context createSubContext( File entry )
    {
        // The new context starts with both flags true from its constructor, whatever this
        // context's flags are.
        return new FileSystemContext( entry, environment==null ? null : new Hashtable( environment ) );
    }
    
    public Object lookup( String name )
    throws NamingException
    {
        File entry = toFile( name );
        
        try
        {
            if( !entry.exists() )
                throw new NameNotFoundException( name );
            
            if( checkCasing && caseInsensitiveFs )
            {
                // Check casing
                if( !entry.getCanonicalFile().getPath().endsWith( name.replace( '/', File.separatorChar ) ) )
                    throw new NameNotFoundException( name + " (bad casing)" );
            }
        }
        catch( IOException e )
        {
            throw new NamingException( "IO error: " + e.getMessage() );
        }
                    
        if( entry.isDirectory() )
        {
            try
            {
                return createSubContext( entry.getCanonicalFile() );
            }
            catch( IOException e )
            {                
                throw new NamingException( "IO error: "+e.getMessage() );
            }
        }
        
        try
        {
            return resolveFile( entry );
        }
        catch( IOException e )
        {
            throw new NamingException( "IO Error: "+e.getMessage() );
        }
    }
    
    public NamingEnumeration list( String name )
    throws NamingException
    {
        File dir;
        
        // An empty name lists root itself; any other name must be an existing directory.
        if( name.equals( "" ) )
        {
            dir = root;
        }
        else
        {
            dir = toFile( name );
            
            if( !dir.exists() )
                throw new NameNotFoundException( name );
                
            if( !dir.isDirectory() )
                throw new NamingException( "Not a directory" );
        }
        
        File[] entries = dir.listFiles();
        
        // listFiles returns null when the directory cannot be read.
        if( entries==null )
            throw new NameNotFoundException( "No such directory: '"+dir.getPath()+'\'' );
            
        return new FileEnumeration( entries, this );
    }
    
    public NamingEnumeration listBindings( String name )
    {
        throw new UnsupportedOperationException( "listBindings() is not supported" );
    }
    
    public java.lang.Object lookupLink( String name )
    {
        throw new UnsupportedOperationException( "lookupLink() is not supported" );
    }
    
    // Helper methods:
    
    public File toFile( String name )
    {
        // Example: root "/data" and name "a/b.txt" give "/data/a/b.txt"; with a '\' separator the
        // slashes are replaced first.
        return new File( root.getPath()+File.separatorChar+name.replace( '/', File.separatorChar ) );
    }
    
    /**
     * Collects each missing ancestor from the nearest one upward, then creates them outermost
     * first. Example: "x/y/z.txt" with only root present queues root/x/y and then root/x, and
     * creates root/x before root/x/y. The mkdir results are ignored.
     */
    protected void prepareTarget( String name, boolean mkdir )
    throws NamingException
    {
        File entry = new File( root.getPath()+File.separator+name );
            
        // Is there an existing parent directory?
        
        if( !entry.getParentFile().exists() )
        {
            // With createMissingDirs off, a missing parent fails the operation instead of being
            // created.
            if( !createMissingDirs )
                throw new NameNotFoundException( "Parent directory does not exist: "+name );
    
            List toCreate = new ArrayList();
            
            File parent = entry.getParentFile();
            
            while( !parent.exists() )
            {
                toCreate.add( parent );
                parent = parent.getParentFile();
            }
            for( int i=toCreate.size()-1; i>=0; i-- ) ((File)toCreate.get( i )).mkdir();
        }
        
        if( mkdir && !entry.exists() )
        {
            if( !entry.mkdir() )
            {
            // The exception type depends only on the flag: with directory creation enabled this is
            // an error, otherwise the directory counts as absent.
            if( createMissingDirs )
                throw new NamingException( "Unable to create directory" );
            else
                throw new NameNotFoundException( "Directory does not exist: "+name );
            }
        }
    }

    public String getNameInNamespace()
    throws NamingException
    {
        return root.getPath();
    }
    
    protected Object resolveFile( File file )
    throws IOException, NamingException
    {
        return file;
    }
    
    protected void createEntry( File entry, Object value )
    throws IOException, NamingException
    {
        // A directory File value produces a directory, a byte[] a file holding its bytes; any other
        // value produces an empty file.
        if( value instanceof File && ((File)value).isDirectory() )
            entry.mkdir();
        else if( value instanceof byte[] )
        {
            // The stream is closed in finally even when the write fails; the mkdir and
            // createNewFile results are ignored.
            OutputStream out = new FileOutputStream( entry );
            try
            {
                out.write( (byte[])value );
            }
            finally
            {
                out.close();
            }
        }
        else
            entry.createNewFile();
    }
    
    public String toString()
    {
        return root.toString();
    }
        
    
    /**
     * Values are stored as modification times: setting on a missing file returns false, and
     * File.lastModified returns 0 for a missing file.
     */
    public boolean setLongValue( String key, long value )
    throws IOException
    {
        return toFile( key ).setLastModified( value );
    }
    
    public long getLongValue( String key )
    {
        return toFile( key ).lastModified();
    }
    
    public File getRoot()
    {
        return root;
    }
    
    /**
     * Returns a file: URL for an existing entry and null otherwise, including when the URL cannot
     * be formed.
     */
    public java.net.URL getResource( String path )
    {
        File entry = toFile( path );
        if( !entry.exists() )
            return null;
        else
            try
            {
                return entry.toURL();
            }
            catch( java.net.MalformedURLException e )
            {
                return null;
            }
    }
    
    public boolean equals( Object o )
    {
	// Equality and the hash look only at root, so contexts with different environments or flags
	// still compare equal.
	if( !(o instanceof FileSystemContext ) )
	    return false;

	FileSystemContext other = (FileSystemContext)o;
	return other.root.equals( root );
    }

    public int hashCode()
    {
	return root.hashCode() + 8;
    }
    
    public Context resolveContext( String name )
    throws NamingException
    {
	// A name equal to root's own last segment would resolve to root itself, so it is refused.
	if( root != null && name.equals( root.getName() ) )
	    throw new NamingException( "Relative was myself" );
	
	// Keeps root's path up to and including its last separator; for example, root "/apps/web" and
	// name "lib" give "/apps/lib".
	String rootname = root.getPath().substring( 0, root.getPath().lastIndexOf( File.separator )+1 );
	String path = rootname + name;
	File file = new File( path );
	if( !file.exists() )
	    throw new NamingException( "Relative "+name+" does not exist ("+path+')' );
	
	try
	{
	    // If canonicalization fails, the uncanonical path is used as it is.
	    file = file.getCanonicalFile();
	}
	catch( IOException e )
	{}
	
	if( file.isDirectory() )
	{
	    // Directories open a context of the same kind as this one, tested in this order, always
	    // with a null environment.
	    if( this instanceof FileBlobContext )
		return new FileBlobContext( file, null );
	    else
	    if( this instanceof FileClassContext )
		return new FileClassContext( file, null );
	    else
		return new FileSystemContext( file, null );
	}

	// For a file, blob contexts look the name up under the root's parent, class contexts wrap it
	// in a FileStore, and all others open it as an ArchiveContext.
	if( this instanceof FileBlobContext )
	{
	    try
	    {
		// Looks the name up under root's parent, the same directory the file was found in, using
		// this context's environment.
		return ContextUtils.lookupSubcontext(
		    new FileBlobContext( root.getParentFile(), environment ), name, false );
	    }
	    catch( IOException e )
	    {
		throw new NamingException( "IO Error: "+e.getMessage() );
	    }
	}
	else
	if( this instanceof FileClassContext )
	{
	    return new FileStore( file, false );
	}
	else
	{
	    return new ArchiveContext( file, false );
	}
    }
    
    private final void initFlags()
    {
        this.createMissingDirs = true;
        this.checkCasing = true;
    }
    
    /**
     * The map is stored as given; both flags start true.
     */
    public FileSystemContext( File root, Map env )
    {
        initFlags();
        this.root = root;
        this.environment = env;
    }
}
