<?xml version="1.0" encoding="UTF-8"?>
<?name Kvitto per lag?>
<?description Kvitto för varje lag med lagets avgifter, ett per lag?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$clubs/Teams/Team">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(../../@name, ', ', @name)"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="ReceiptPerTeam//Leaf"/>
				<xsl:with-param name="cols" select="'path count price discount sum'"/>
				<xsl:with-param name="widths" select="'6 1 2 2 2'"/>
				<xsl:with-param name="heads">Avgift|Antal|Pris|Rabatt|Summa</xsl:with-param>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'Money/amount Money/payed Money/toPay'"/>
				<xsl:with-param name="heads">Totalt|Betalt|Att betala</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
