/*
 * Picks the input and output paths from the command line and runs the conversion. With no
 * arguments it uses built-in relative defaults, with one it prints usage and stops, and with two
 * or more it takes the first two.
 */
package almeto;

import java.io.FileNotFoundException;

public class AlmeTo {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws FileNotFoundException {
        String inputpath, outputpath;
        if(args.length == 0){
            inputpath = "../src/SmartGrids.tex";
            outputpath = "../tmp/latexml.xml";
        }else if(args.length == 1){
            System.out.println("Usage : AlmeTo [input.tex output.xml]");
            return;
        }else{
            inputpath = args[0];
            outputpath = args[1];
        }
        // The whole conversion runs inside the constructor, so creating the object is enough.
        new LaTeXtoXML(inputpath,outputpath);
    }
}
