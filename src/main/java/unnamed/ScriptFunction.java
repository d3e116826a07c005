package unnamed;

/**
 * One entry of the script image: a class descriptor (functions), a class's method table
 * (functionRefs) or a procedure (procedures). Each table uses only its own fields.
 */
class ScriptFunction {
  // Class descriptor
  int parent;
  int size;
  int flags;
  int interfaceBase;
  int[][] interfaceMethods;
  int[] interfaces;

  // Method table: function slot -> procedure index
  int[] methodIndices;

  // Procedure
  int codeOffset;
  /**
   * ScriptThread.enter reserves localCount slots above bp; CALL passes argCount arguments, while
   * CALLM takes N from the instruction.
   */
  int localCount;
  int argCount;
  int returnCount;

  ScriptFunction() {
  }
}
