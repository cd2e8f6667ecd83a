/**
 * Sorts an array in place, in ascending order of the Compare delegate, by heap sort. An array
 * already in order, checked in one pass, is left untouched. Otherwise items are pushed into a
 * max-heap in the separate offices array, where slot n has parent (n-1)/2 and lastIndex marks the
 * last used slot (-1 when empty). The largest item is then taken from slot 0 into userArray from
 * the end down, and replaceVacancy refills slot 0.
 */
public class HeapSort
{
	public static void sort(Object[] userArray, Compare delegate)
	{
    	HeapSort	sort = new HeapSort();
    
    	sort.userArray = userArray;
    	sort.delegate = delegate;

    	if (sort.isAlreadySorted()) return;

    	sort.offices = new Object[userArray.length];
    
    	sort.lastIndex = -1;

    	sort.assignOffices();
    	sort.raidAllEmployeesBiggestFirst();
	}

    private int			lastIndex = -1;
    
    private Object[]	userArray;
    private Object[]	offices;    	// the heap

    private Compare	delegate;       // compares items in userArray

    private boolean isAlreadySorted()
    {
    	// Empty and one-item arrays count as sorted.
    	for(int i = 1; i < userArray.length; ++i)
    		if (delegate.compare(userArray[i], userArray[i-1]) < 0)
    			return false;
    	return true;
    }

    private void assignOffices()
    {
        for(int i = userArray.length-1; i >= 0; --i)
		{
			int n = ++lastIndex;
        	offices[n] = userArray[i];
			challenge(n);
        }
	}
	
    private void raidAllEmployeesBiggestFirst()
    {
        for(int i = offices.length - 1; i >= 0; --i)
		{
			userArray[i] = offices[0];
			replaceVacancy(0);
		}
	}
	
    private void challenge(int off)
    {
		Object emp = offices[off];
		
		while( off > 0 )
		{
        	int parentOffice = (off-1)/2;

			Object parent = offices[parentOffice];
			// Stops at a parent that is not smaller, so equal items never pass each other upward.
			if( delegate.compare(parent, emp) >= 0 )
				break;
			
			offices[off] = offices[parentOffice];
            off = parentOffice;
        }
		
		offices[off] = emp;
	}
	
    private void replaceVacancy(int vacancy)
    {
    	// The hole moves down to the larger child at each step; at a leaf, the last heap item
    	// fills it and is sifted up, and lastIndex then drops by one.
    	while( vacancy < lastIndex )
        {
        	int		leftChild = (vacancy*2) + 1;

			if( leftChild > lastIndex )	// no left child? promote a junior partner
        	{
        		promoteJuniorToVacancy(vacancy);
				break;
			}

			Object	left = offices[leftChild];
			
			int		rightChild = leftChild + 1;
			
			if( rightChild > lastIndex )	// no right child? move the left child up
			{
				offices[vacancy] = left;
				promoteJuniorToVacancy(leftChild);
				break;
			}
			
			Object right = offices[rightChild];
			
			if( delegate.compare(left, right) < 0 )
			{
				offices[vacancy] = right;
				vacancy = rightChild;
			}
			else
			{
				offices[vacancy] = left;
				vacancy = leftChild;
			}
        }
		
		--lastIndex;
    }
    
    private void promoteJuniorToVacancy(int vacancy)
    {
    	if( vacancy < lastIndex )
    	{
			offices[vacancy] = offices[lastIndex];
        	challenge(vacancy);
        }
    }

	public HeapSort()
    {
	}
}
