/* Sample program read by the example and the tests; built at -O0 (see README). */
struct point {
    int x;
    int y;
};

int counter = 3;
static const int weights[4] = {1, 2, 3, 5};

int scale(int value, int factor);

int shift(struct point *p, int delta)
{
    int sum = p->x + p->y;
    return sum + delta;
}

int main(void)
{
    struct point origin = {1, 2};
    int total = 0;
    for (int i = 0; i < counter; i++) {
        int weight = weights[i];
        if (weight > 1) {
            int scaled = scale(weight, i);
            total += scaled;
        }
        total += shift(&origin, weight);
    }
    return total;
}
