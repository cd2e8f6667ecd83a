/**
 * Prints each command-line argument on its own line, then prints 2 and 3.
 */
class Bug {
   static void print(String s) { System.out.println(s); }
   static void print(int i) { System.out.println(String.valueOf(i)); }
   
   public static void main(String[] args) {
      int a = 2;
      int b = 3;
      
      for (int i=0; i < args.length; i++) 
      {
	print(args[i]);
      }
      print(a);
      print(b);
   }
}
