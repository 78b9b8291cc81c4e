package com.dorbevel;

/**
 * Simplifies jumps in method bytecode: a goto to the next instruction becomes
 * nops, a goto to a return becomes that return, and jump chains are shortened.
 */
public class JsrInliner
{
  public JsrInliner ()
  {
  }

  public static void inlineSubroutines (byte ba [], int off, int len)
  {
    int end = off + len;
    int pc = off;
    boolean wide = false;

    int jcount = 0;
    int jfixups [] = null;
    int jtypes [] = null;

    while (pc < end)
    {
      int opc = (((char) ba[pc++]) & 0xff);

      switch (opc)
      {
        case 16: // bipush
        case 188: // newarray
          pc++;
          break;
        case 132: // iinc
          pc += wide ? 4 : 2;
          break;
        case 17: // sipush
        case 19: // ldc_w
        case 20: // ldc2_w
        case 178: // getstatic
        case 179: // putstatic
        case 180: // getfield
        case 181: // putfield
        case 182: // invokevirtual
        case 183: // invokespecial
        case 184: // invokestatic
        case 187: // new
        case 189: // anewarray
        case 192: // checkcast
        case 193: // instanceof
          pc += 2;
          break;
        case 18: // ldc
        case 21: // iload
        case 22: // lload
        case 23: // fload
        case 24: // dload
        case 25: // aload
        case 54: // istore
        case 55: // lstore
        case 56: // fstore
        case 57: // dstore
        case 58: // astore
        case 169: // ret
          if (wide)
          {
            pc += 2;
            wide = false;
          }
          else
            pc++;
          break;

        case 200: // goto_w
        case 201: // jsr_w
          wide = true;
        case 153: // ifeq
        case 154: // ifne
        case 155: // iflt
        case 156: // ifge
        case 157: // ifgt
        case 158: // ifle
        case 159: // if_icmpeq
        case 160: // if_icmpne
        case 161: // if_icmplt
        case 162: // if_icmpge
        case 163: // if_icmpgt
        case 164: // if_icmple
        case 165: // if_acmpeq
        case 166: // if_acmpne
        case 167: // goto
        case 168: // jsr
        case 198: // ifnull
        case 199: // ifnonnull
          if (wide)
          {
            pc += 4;
            wide = false;
          }
          else
          {
            int von = 0;
            do
            {
              // first byte: use upper 8 bits for sign extension
              int nc = (short) ((((char) ba[pc]) & 0xff) << 8);
              // second byte
              nc = nc + (((char) ba[pc + 1]) & 0xff);
              nc += pc - 1;

              // removes jump-to-next situation
              if ((opc == 167) && (nc == (pc + 2)))
              {
                ba[pc - 1] = 0;
                ba[pc] = 0;
                ba[pc + 1] = 0;
                if (jfixups == null)
                {
                  jfixups = new int [4];
                  jtypes = new int [4];
                }
                else if (jcount >= jfixups.length)
                {
                  int tmp[] = new int [jfixups.length * 2];
                  System.arraycopy (jfixups, 0, tmp, 0, jfixups.length);
                  jfixups = tmp;
                  tmp = new int [jtypes.length * 2];
                  System.arraycopy (jtypes, 0, tmp, 0, jtypes.length);
                  jtypes = tmp;
                }

                jfixups [jcount] = pc - 1;
                jtypes [jcount++] = 3;
                break;
              }

              int xopc = (((char) ba[nc]) & 0xff);

              // only follow jumps to a goto or a return that is not a wide operand
              if (((xopc != 177) && (xopc != 172) && (xopc != 174) && (xopc != 175) && (xopc != 173) && (xopc != 167))
                  || (nc > 0 && ba[nc - 1] == 196))
                break;

              if (xopc == 167)
              {
                // jump straight to the target of the goto
                int toff = (short) (((((char) ba[nc + 1]) & 0xff) << 8) + (((char) ba[nc + 2]) & 0xff));
                toff += nc - pc + 1;
                if (toff < -32767 || toff > 32767)
                  break;

                ba[pc] = (byte) (toff >>> 8);
                ba[pc + 1] = (byte) toff;
              }
              else if (opc == 167)
              {
                // a goto to a return becomes the return itself
                ba[pc - 1] = (byte) xopc;
                ba[pc] = 0;
                ba[pc + 1] = 0;
                if (jfixups == null)
                {
                  jfixups = new int [4];
                  jtypes = new int [4];
                }
                else if (jcount >= jfixups.length)
                {
                  int tmp[] = new int [jfixups.length * 2];
                  System.arraycopy (jfixups, 0, tmp, 0, jfixups.length);
                  jfixups = tmp;
                  tmp = new int [jtypes.length * 2];
                  System.arraycopy (jtypes, 0, tmp, 0, jtypes.length);
                  jtypes = tmp;
                }

                jfixups [jcount] = pc;
                jtypes [jcount++] = 2;
                break;
              }
            }
            while (von++ < 10);

            pc += 2;
          }
          break;

        case 170: // tableswitch
          throw new InternalError ("Unsupported opcode (tableswitch)");
        case 171: // lookupswitch
        {
          int spc = pc - 1;
          while ((pc - off & 3) != 0)
            pc++;

          // default target
          int nc = (((char) ba[pc]) & 0xff) << 24;
          nc += (((char) ba[pc + 1]) & 0xff) << 16;
          nc += (((char) ba[pc + 2]) & 0xff) << 8;
          nc += (((char) ba[pc + 3]) & 0xff);

          nc += spc;

          int xopc = (((char) ba[nc]) & 0xff);

          int von = 0;
          while ((xopc == 167) && !(nc > 0 && ba[nc - 1] == 196))
          {
            int target = (short) (((((char) ba[nc + 1]) & 0xff) << 8) + (((char) ba[nc + 2]) & 0xff));
            target += nc;
            int toff = target - spc;

            ba[pc] = (byte) (toff >>> 24);
            ba[pc + 1] = (byte) (toff >>> 16);
            ba[pc + 2] = (byte) (toff >>> 8);
            ba[pc + 3] = (byte) (toff);

            nc = target;

            if (nc < 0 || nc >= end)
              throw new InternalError ("Bad jump offset in switch default (" + nc + " of " + end +
                                       ")");

            xopc = (((char) ba[nc]) & 0xff);

            if (von++ >= 10)
              break;
          }

          pc += 4;
          nc = (((char) ba[pc]) & 0xff) << 24;
          nc += (((char) ba[pc + 1]) & 0xff) << 16;
          nc += (((char) ba[pc + 2]) & 0xff) << 8;
          nc += (((char) ba[pc + 3]) & 0xff);

          pc += 4;
          int ncys = nc;
          for (int n = 0; n < ncys; n++)
          {
            pc += 4;
            nc = (((char) ba[pc]) & 0xff) << 24;
            nc += (((char) ba[pc + 1]) & 0xff) << 16;
            nc += (((char) ba[pc + 2]) & 0xff) << 8;
            nc += (((char) ba[pc + 3]) & 0xff);

            nc += spc;

            xopc = (((char) ba[nc]) & 0xff);

            int v = 0;
            while ((xopc == 167) && !(nc > 0 && ba[nc - 1] == 196))
            {
              int target = (short) (((((char) ba[nc + 1]) & 0xff) << 8) + (((char) ba[nc + 2]) & 0xff));
              target += nc;
              int toff = target - spc;

              ba[pc] = (byte) (toff >>> 24);
              ba[pc + 1] = (byte) (toff >>> 16);
              ba[pc + 2] = (byte) (toff >>> 8);
              ba[pc + 3] = (byte) (toff);

              nc = target;

              xopc = (((char) ba[nc]) & 0xff);

              if (v++ >= 10)
                break;
            }

            pc += 4;
          }
        }
          break;
        case 185: // invokeinterface
          pc += 4;
          break;
        case 196: // wide
          wide = true;
          continue; // skip wide check ...
        case 197: // multianewarray
          pc += 3;
          break;
        default:
          break;
      }
      if (wide)
        wide = false;
    }
  }
}
