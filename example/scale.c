/* Second unit of the sample program, built at -O2 (see README). */
int scale(int value, int factor)
{
    int result = value;
    for (int k = 0; k < factor; k++)
        result = result * 3 + k;
    return result;
}
