/*
 * Builds GL ES 2 shader programs from raw resources: readRawResource loads each source,
 * compileShader compiles it, and linkProgram attaches the shaders, binds attribute locations and
 * links. Both compile and link log the GL info log on failure, delete the failed object and throw
 * RuntimeException, so callers never receive 0. All GL calls need a current context on the calling
 * thread.
 */
package app.gl.overlay;

import android.content.Context;
import android.opengl.GLES20;

import app.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderTools 
{
	public static int linkProgram(int vs, int fs, String[] attr) 
	{
		int iRet = 0;
		final int[] linkStatus = new int[1];

		iRet = GLES20.glCreateProgram();

		if (iRet != 0) 
		{
			GLES20.glAttachShader(iRet, vs);
			GLES20.glAttachShader(iRet, fs);

			// Attribute names are bound to locations 0, 1, 2 and so on in array order. A binding
			// only takes effect at the next link, so it has to come before glLinkProgram.
			if(attr != null) 
			{
				int nSize = attr.length;
				for(int i = 0; i < nSize; i++) 
				{
					GLES20.glBindAttribLocation(iRet, i, attr[i]);
				}
			}			
			GLES20.glLinkProgram(iRet);

			GLES20.glGetProgramiv(iRet, GLES20.GL_LINK_STATUS, linkStatus, 0);

			if (linkStatus[0] == 0) 
			{
				Logger.log("ShaderTools", "createAndLingProgram() Error compiling program : "+ GLES20.glGetProgramInfoLog(iRet));
				GLES20.glDeleteProgram(iRet);
				iRet = 0;
			}
		}

		// This check is also reached when glCreateProgram itself returns 0.
		if (iRet == 0) 
		{
			throw new RuntimeException("Error creating program");
		}

		return iRet;
	}
	
	public static int compileShader(final int shaderType, final String shaderSource) 
	{
		int iRet = 0;
		final int[] compileStatus = new int[1];

		iRet = GLES20.glCreateShader(shaderType);
		if (iRet != 0) 
		{
			// Pass in the shader source.
			GLES20.glShaderSource(iRet, shaderSource);

			// Compile the shader.
			GLES20.glCompileShader(iRet);

			// Get the compilation status.
			GLES20.glGetShaderiv(iRet, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

			// If the compilation failed, delete the shader.
			if (compileStatus[0] == 0) 
			{
				Logger.log("ShaderTools", "compileShader() Error compiling shader : " + GLES20.glGetShaderInfoLog(iRet));
				GLES20.glDeleteShader(iRet);
				iRet = 0;
			}
		}
		if (iRet == 0) 
		{
			throw new RuntimeException("Error creating shader");
		}

		return iRet;
	}

	public static int createProgramFromResources(Context context, int vertex, int fragment, String[] attributes) 
	{
		String vertexShader   = readRawResource(context, vertex);
		String fragmentShader = readRawResource(context, fragment);

		final int vertexShaderHandle   = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		final int fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

		return linkProgram(vertexShaderHandle, fragmentShaderHandle, attributes);
	}	

	/**
	 * Reads the resource line by line and adds a newline after each line, so line-bound shader
	 * syntax such as directives and // comments stays separated. A read error returns null, and
	 * errors while closing are ignored.
	 */
	public static String readRawResource(Context context, int resourceId) 
	{
		final InputStream inputStream = context.getResources().openRawResource(resourceId);
		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

		String nextLine;
		final StringBuilder body = new StringBuilder();

		try 
		{
			while ((nextLine = bufferedReader.readLine()) != null) 
			{
				body.append(nextLine);
				body.append('\n');
			}
		} 
		catch (IOException e) 
		{
			return null;
		} 
		finally 
		{
			try 
			{
				bufferedReader.close();
				
				if (inputStream != null) 
				{
					inputStream.close();
				}
			} 
			catch (IOException ex) 
			{}
		}
		return body.toString();
	}
}
