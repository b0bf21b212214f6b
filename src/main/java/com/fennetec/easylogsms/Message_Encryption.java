package com.fennetec.easylogsms;

public class Message_Encryption {

    // Simple obfuscation of the part of the SMS after the offset: adjacent
    // characters are swapped in pairs (an odd last character stays in place), then characters are substituted using replacementArray.

    final static int NAME_OFFSET = 18;

    // Characters to be swapped for encryption/decryption.
    static final byte[][] replacementArray = {{'+', '#', '*', ',', ' ', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'},
                                               {'6', '1', '8', '3', '0', '2', '7', '5', '+', ',', '4', '*', ' ', '9', '#'}};

    // Encryption method.
    public static String Encrypt_SMS(String StringToEncrypt)
    {
        byte[] message = StringToEncrypt.getBytes();
        byte tempByte;
        int messageIndex;
        int repIndex;
        messageIndex = NAME_OFFSET;

        // Swap each pair of adjacent characters after the offset.
        while(messageIndex < message.length - 1)
        {
            tempByte = message[messageIndex];
            message[messageIndex++] = message[messageIndex];
            message[messageIndex++] = tempByte;
        }

        // Now substitute the characters, but only start after the offset.
        messageIndex = NAME_OFFSET;
        while(messageIndex < message.length)
        {
            for(repIndex = 0; repIndex < replacementArray[0].length; repIndex++)
            {
                if(message[messageIndex] == replacementArray[0][repIndex])
                {
                    message[messageIndex] = replacementArray[1][repIndex];
                    break;
                }
            }
            messageIndex++;
        }

        return new String(message);
    }

    // Decryption method.
    public static String Decrypt_SMS(String StringToDecrypt)
    {
        byte[] message = StringToDecrypt.getBytes();
        byte tempByte;
        int messageIndex;
        int repIndex;

        messageIndex = NAME_OFFSET;
        while(messageIndex < message.length)
        {
            for(repIndex = 0; repIndex < replacementArray[0].length; repIndex++)
            {
                if(message[messageIndex] == replacementArray[1][repIndex])
                {
                    message[messageIndex] = replacementArray[0][repIndex];
                    break;
                }
            }
            messageIndex++;
        }


        messageIndex = NAME_OFFSET;
        while(messageIndex < message.length - 1)
        {
            tempByte = message[messageIndex];
            message[messageIndex++] = message[messageIndex];
            message[messageIndex++] = tempByte;
        }

        return new String(message);
    }

}
