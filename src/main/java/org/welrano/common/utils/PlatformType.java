/*
 * Operating systems that Platform can recognise, each with a display name that toString returns
 * instead of the constant name.
 */
package org.welrano.common.utils;

public enum PlatformType
{

	WINDOWS( "Windows" ),
	MACOS( "Mac OS" ),
	LINUX( "Linux" ),
	FREEBSD( "FreeBSD" ),
	SOLARIS( "Solaris" ),
	OS2( "IBM OS/2" ),
	HAIKU( "Haiku" ),
	AIX( "IBM AIX" ),
	UNKNOWN( "Unknown" );

	private final String name;

	private PlatformType( String name )
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
	
}
