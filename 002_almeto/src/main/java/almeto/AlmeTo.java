/*
 * Entry point that takes the input .tex path and output .xml path from two arguments, or uses the
 * built-in sample paths when none are given, then runs the conversion.
 */
package almeto;

import java.io.FileNotFoundException;

public class AlmeTo {
    
    public static void main(String[] args) throws FileNotFoundException {
        String inputpath;
        String outputpath;
        if (args.length == 0) {
            inputpath = "../src/Sample1/SmartGrids.tex";
            outputpath = "../tmp/latexml.xml";
        }
        else if (args.length == 1) {
            System.out.println("Usage : AlmeTo [input.tex output.xml]");
            return;
        }
        else {
            inputpath = args[0];
            outputpath = args[1];
        }
        new LaTeXtoXML(inputpath, outputpath);
    }
    
}
